/*
 * Keeps the phone number, device key and messaging token as strings in one private
 * SharedPreferences file, with every getter returning an empty string when its key is absent.
 */
package com.pelrarex.otp;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static final String NAME = "pelrarex_otp_prefs";

    private static final String KEY_NO_HP = "no_hp_norm";
    private static final String KEY_DEVICE_KEY = "device_key";
    private static final String KEY_FCM = "fcm_token";

    /**
     * Each call fetches the file again; writes use apply(), which updates memory at once and saves
     * to disk in the background.
     */
    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getNoHp(Context c) {
        return sp(c).getString(KEY_NO_HP, "");
    }

    public static void setNoHp(Context c, String v) {
        sp(c).edit().putString(KEY_NO_HP, v).apply();
    }

    public static String getDeviceKey(Context c) {
        return sp(c).getString(KEY_DEVICE_KEY, "");
    }

    public static void setDeviceKey(Context c, String v) {
        sp(c).edit().putString(KEY_DEVICE_KEY, v).apply();
    }

    public static String getFcm(Context c) {
        return sp(c).getString(KEY_FCM, "");
    }

    public static void setFcm(Context c, String v) {
        sp(c).edit().putString(KEY_FCM, v).apply();
    }

    /**
     * Removes all three keys in one edit, so the next deviceKey call builds a fresh key.
     */
    public static void clearLocalDevice(Context c) {
        sp(c).edit()
                .remove(KEY_NO_HP)
                .remove(KEY_DEVICE_KEY)
                .remove(KEY_FCM)
                .apply();
    }
}
