/*
 * Delegates the choice of the TV interface to the device-mode store.
 */
package com.lordeno.v3;

import android.content.Context;

public final class TvExperience {

    private TvExperience() {
    }

    public static boolean shouldUseTvUi(Context context) {
        return DeviceModeStore.shouldUseTvUi(context);
    }
}
