package com.lordeno.v3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for the access code. An empty or wrong code is refused with a message; the code of the
 * stored config is remembered through AccessGateStore and routes on to TV or phone home.
 */
public class AccessEntryActivity extends AppCompatActivity {

    private EditText codeInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_entry);
        codeInput = findViewById(R.id.accessCodeInput);
        errorText = findViewById(R.id.accessErrorText);
        findViewById(R.id.accessSubmitButton).setOnClickListener(v -> submit());
        codeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });
    }

    private void submit() {
        String code = codeInput.getText().toString().trim();
        if (code.isEmpty()) {
            showError(R.string.access_code_empty);
            return;
        }
        if (!code.equals(AppSettingsStore.read(this).getAccessCode())) {
            showError(R.string.access_code_wrong);
            return;
        }
        AccessGateStore.grant(this);
        Intent intent = LaunchActivity.routeIntent(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showError(int message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
