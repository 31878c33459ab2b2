/*
 * Acts on freshly fetched settings on the UI thread. Kind 0 applies the settings and compares the
 * announced latest version with the installed one segment by segment. It then forces an update,
 * offers one in a dialog, or continues startup. Kind 1 opens the update URL, and kinds 2 and 3
 * continue startup; these are the dialog's callbacks.
 */
package app.ui;

import android.content.Intent;

import com.lordeno.v300.HomeActivity;
import com.lordeno.v300.MainActivity;

import app.core.AppSettings;
import app.security.SecurityGuard;
import app.util.DimenUtil;

public final class HomeUpdateTask implements Runnable {
    public final HomeActivity activity;

    public final int kind;

    public final AppSettings updateInfo;

    public HomeUpdateTask(HomeActivity activity, AppSettings updateInfo, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final HomeActivity host = activity;
                // The settings were fetched off the UI thread, so the activity may already be
                // closing. In that case nothing is applied and startup does not continue.
                if (host.isFinishing() || host.isDestroyed()) {
                    break;
                }
                final AppSettings settings = updateInfo;
                host.applySettings(settings);
                // Every character that is not a digit or a dot is removed, so both sides become
                // dotted numbers before they are split.
                String currentVersion = "3.0.0".replaceAll("[^0-9.]", "");
                String availableVersion = null;
                String announcedVersion = (String) settings.latestVersion;
                if (announcedVersion != null) {
                    String t = announcedVersion.trim();
                    // Everything from the first dash is dropped, so "3.1.0-beta" becomes "3.1.0".
                    int dashIndex = t.indexOf('-');
                    if (dashIndex >= 0) {
                        t = t.substring(0, dashIndex);
                    }
                    availableVersion = t.replaceAll("[^0-9.]", "");
                }
                // An update is offered only when the announced version is newer than the installed one.
                boolean updateAvailable = false;
                // A null or blank announced version means no update. A blank installed version
                // would make any announced version count as newer.
                if (availableVersion != null && !availableVersion.trim().isEmpty()) {
                    updateAvailable = true;
                    if (currentVersion != null && !currentVersion.trim().isEmpty()) {
                        updateAvailable = false;
                        String[] currentParts = currentVersion.split("\\.");
                        String[] availableParts = availableVersion.split("\\.");
                        int largest = Math.max(currentParts.length, availableParts.length);
                        for (int i = 0; i < largest; i++) {
                            int currentValue;
                            if (i < currentParts.length) {
                                String part = currentParts[i];
                                try {
                                    // An empty segment, such as the middle one in "3..1", reads as
                                    // 0. A segment that cannot be parsed or overflows int also
                                    // falls back to 0.
                                    if (part == null || part.isEmpty()) {
                                        part = "0";
                                    }
                                    currentValue = Integer.parseInt(part);
                                } catch (Exception parseError) {
                                    currentValue = 0;
                                }
                            } else {
                                currentValue = 0;
                            }
                            int availableValue;
                            if (i < availableParts.length) {
                                String part = availableParts[i];
                                try {
                                    if (part == null || part.isEmpty()) {
                                        part = "0";
                                    }
                                    availableValue = Integer.parseInt(part);
                                } catch (Exception parseError) {
                                    availableValue = 0;
                                }
                            } else {
                                availableValue = 0;
                            }
                            // The first differing segment decides the result. For example, 3.0.0
                            // against 3.2 stops at index 1 with 0 < 2, and 3.0.0 against 2.9 stops
                            // at index 0 with no update.
                            if (currentValue != availableValue) {
                                updateAvailable = currentValue < availableValue;
                                break;
                            }
                        }
                    }
                }
                if (updateAvailable) {
                    boolean forceUpdate = settings.forceUpdate;
                    String updateMessage = (String) settings.updateMessage;
                    // A forced update clears the stored session, starts MainActivity with the
                    // force flag, message and URL as extras, and finishes this activity.
                    if (forceUpdate) {
                        SecurityGuard.clearSession(host);
                        Intent intent = new Intent(host, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("force_update", true);
                        intent.putExtra("update_message", updateMessage);
                        intent.putExtra("update_url", (String) settings.updateUrl);
                        host.startActivity(intent);
                        host.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        host.finish();
                    } else {
                        // The dialog gets three callbacks: kind 1 opens the update URL, and kinds
                        // 2 and 3 both continue startup. The break below means startup resumes
                        // only through one of those callbacks.
                        DimenUtil.showDialog(host,
                                "تحديث متوفر",
                                HomeActivity.orDefault(updateMessage, "يتوفر تحديث جديد لتطبيق Cast X Plus"),
                                "تحديث",
                                "تخطي",
                                true,
                                new HomeUpdateTask(host, settings, 1),
                                new HomeUpdateTask(host, settings, 2),
                                new HomeUpdateTask(host, settings, 3));
                    }
                    break;
                }
                // Reached when the announced version is not newer than the installed one.
                host.continueStartup(settings);
                break;
            }
            case 1: {
                activity.openUrl((String) updateInfo.updateUrl);
                break;
            }
            case 2: {
                activity.continueStartup(updateInfo);
                break;
            }
            default: {
                activity.continueStartup(updateInfo);
            }
        }
    }
}
