package com.lordeno.v3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows the config's launch notice on phone and TV home when it is enabled: its title, message
 * and, when a link is set, a button that opens it. On TV the main button takes the D-pad focus.
 */
public final class LaunchNoticeDialogHelper {

    private LaunchNoticeDialogHelper() {
    }

    public static void showIfNeeded(AppCompatActivity activity, AppConfig config, boolean tvMode) {
        if (activity == null || config == null || !config.isLaunchNoticeEnabled()
                || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String title = config.getLaunchNoticeTitle();
        String message = config.getLaunchNoticeMessage();
        if (title.isEmpty() && message.isEmpty()) {
            return;
        }
        String url = config.getLaunchNoticeUrl();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (!url.isEmpty()) {
            builder.setNeutralButton(R.string.launch_notice_open_link, (dialog, which) -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                    // Nothing on the device opens the link; the dialog just closes.
                }
            });
        }
        AlertDialog dialog = builder.show();
        if (tvMode) {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.requestFocus();
            }
        }
    }
}
