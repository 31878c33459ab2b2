/*
 * Runs one of two splash steps chosen by mode: mode 0 marks the activity ready and routes on, and
 * any other mode loads settings.
 */
package app.ui;

import B.B_2;
import B.r0_2;

import app.api.ApiClient;

import com.lordeno.v300.SplashActivity;

public final class SplashStartTask
implements Runnable {
    public final SplashActivity activity;
    public final int mode;

    public SplashStartTask(SplashActivity splashActivity, int mode) {
        this.mode = mode;
        this.activity = splashActivity;
    }

    @Override
    public final void run() {
        SplashActivity splashActivity = this.activity;
        switch (this.mode) {
            default: {
                // The fetch runs on whichever thread runs this task, and its result is then passed
                // to the UI thread with runOnUiThread.
                r0_2 settings = new ApiClient(splashActivity, 0).fetchSettings();
                splashActivity.runOnUiThread(new B_2(splashActivity, settings, 27));
                return;
            }
            case 0: 
        }
        splashActivity.canProceed = true;
        splashActivity.routeToNextScreen();
    }
}
