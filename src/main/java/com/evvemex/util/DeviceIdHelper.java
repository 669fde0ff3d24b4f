/*
 * Picks one id string for the device, and falls back to the per-install id that UtilHelper stores
 * when the system returns none.
 */
package com.evvemex.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The machine code that binds a login to this device.
 */
public class DeviceIdHelper {

    /**
     * @return the device's ANDROID_ID, or the app's own per-install id when the device has none
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return StringHelper.isEmpty(id) ? UtilHelper.getAppUUID(context) : id;
    }
}
