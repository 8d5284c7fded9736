package com.branenex.offersrings.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * SDK log. The state is static, so it applies to every SDK instance.
 */
public class Logger {

    private static final String TAG = "OffersRing";

    private static boolean enabled = false;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * The starting logging state: on for a debuggable host app.
     */
    public static boolean isEnabled(Context ctx) {
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }
}
