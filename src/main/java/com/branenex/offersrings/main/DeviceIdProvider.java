package com.branenex.offersrings.main;

import android.content.Context;
import android.provider.Settings;

/**
 * The device identifier sent with ad requests.
 */
public class DeviceIdProvider {

    public static String getDeviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
