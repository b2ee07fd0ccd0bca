/*
 * Identifies the device and formats phone numbers: deviceKey reuses the key stored in Prefs, else
 * saves the ANDROID_ID or, failing that, the current time, and normHp turns input into digits with
 * a fixed leading prefix.
 */
package com.pelrarex.otp;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil {

    public static String androidId(Context c) {
        try {
            String s = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            return s == null ? "" : s.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public static String deviceKey(Context c) {
        String old = Prefs.getDeviceKey(c);
        if (old != null && !old.trim().isEmpty()) return old.trim();

        String key = androidId(c);
        if (key == null || key.isEmpty()) {
            key = String.valueOf(System.currentTimeMillis());
        }

        Prefs.setDeviceKey(c, key);
        return key;
    }

    public static String deviceName() {
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    public static String normHp(String hp) {
        if (hp == null) return "";

        String x = hp.replaceAll("\\D+", "").trim();
        if (x.isEmpty()) return "";

        // Example: "0812-3456" strips to "08123456", then its 0 becomes 62, giving "628123456";
        // "812" instead gets 62 prepended.
        if (x.startsWith("0")) x = "62" + x.substring(1);
        if (!x.startsWith("62")) x = "62" + x;

        return x;
    }
}
