package com.lordeno.v3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. The stored config's maintenance flag holds the user on a message, and a forced
 * update to a newer version shows its message with a button that opens the download link. Else a
 * first run goes to the device choice, and later runs to the access screen while an access code is
 * configured and not granted, or to TV or phone home.
 */
public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig config = AppSettingsStore.read(this);
        if (config.isMaintenance()) {
            showMessage(getString(R.string.launch_maintenance_message), null);
            return;
        }
        if (config.isForceUpdate() && isNewerVersion(config.getAppVersion(), BuildConfig.VERSION_NAME)) {
            String message = config.getUpdateMessage();
            showMessage(message.isEmpty() ? getString(R.string.launch_update_default_message) : message,
                    config.getDownloadUrl());
            return;
        }
        Intent intent = DeviceModeStore.hasSelection(this)
                ? routeIntent(this)
                : new Intent(this, DeviceChoiceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The access screen while an access code is configured and not yet granted, else the home of
     * the chosen device mode.
     */
    static Intent routeIntent(Context context) {
        if (!AppSettingsStore.read(context).getAccessCode().isEmpty() && !AccessGateStore.isGranted(context)) {
            return new Intent(context, AccessEntryActivity.class);
        }
        return new Intent(context, DeviceModeStore.shouldUseTvUi(context) ? TvHomeActivity.class : MainActivity.class);
    }

    private void showMessage(String message, String downloadUrl) {
        setContentView(R.layout.activity_launch);
        ((TextView) findViewById(R.id.launchMessage)).setText(message);
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            return;
        }
        Button updateButton = findViewById(R.id.launchActionButton);
        updateButton.setVisibility(View.VISIBLE);
        updateButton.requestFocus();
        updateButton.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
            } catch (ActivityNotFoundException ignored) {
                // No app opens the link; the message stays.
            }
        });
    }

    /**
     * Compares dotted versions number by number, ignoring any prefix such as "v": "2.1" is newer
     * than "v2.0.4". A version without digits is never newer.
     */
    static boolean isNewerVersion(String candidate, String current) {
        String[] candidateParts = candidate.replaceAll("[^0-9.]", "").split("\\.");
        String[] currentParts = current.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(candidateParts.length, currentParts.length); i++) {
            long a = i < candidateParts.length && !candidateParts[i].isEmpty() ? Long.parseLong(candidateParts[i]) : 0;
            long b = i < currentParts.length && !currentParts[i].isEmpty() ? Long.parseLong(currentParts[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }
}
