/*
 * First-run screen where the user picks phone or TV mode by tapping one of two cards. The choice
 * is saved, push topics are resynced, and the activity replaces itself with the next screen in a
 * fresh task.
 */
package com.lordeno.v3;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class DeviceChoiceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_choice);

        TextView titleView = findViewById(R.id.deviceChoiceTitle);
        TextView subtitleView = findViewById(R.id.deviceChoiceSubtitle);
        TextView warningView = findViewById(R.id.deviceChoiceWarning);
        titleView.setText(R.string.device_choice_title);
        subtitleView.setText(R.string.device_choice_subtitle);
        warningView.setText(R.string.device_choice_warning);

        findViewById(R.id.deviceChoicePhoneCard)
                .setOnClickListener(v -> selectMode("phone"));
        findViewById(R.id.deviceChoiceTvCard)
                .setOnClickListener(v -> selectMode("tv"));
    }

    private void selectMode(String mode) {
        DeviceModeStore.saveSelection(this, mode);
        CastXPushTopics.syncAsync(this);
        Intent intent;
        // An access code that is configured but not yet granted sends the user to
        // AccessEntryActivity first; otherwise DeviceModeStore decides between the TV and phone
        // home screens.
        if (!AppSettingsStore.read(this).getAccessCode().isEmpty() && !AccessGateStore.isGranted(this)) {
            intent = new Intent(this, AccessEntryActivity.class);
        } else {
            intent = new Intent(
                    this,
                    DeviceModeStore.shouldUseTvUi(this) ? TvHomeActivity.class : MainActivity.class
            );
        }
        // Clearing the task makes the chosen screen the new root, so Back does not return to this
        // chooser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
