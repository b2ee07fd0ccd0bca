/*
 * Checks DeviceUtil's phone-number normalisation and the order of sources deviceKey draws on,
 * using Robolectric's Settings and preferences.
 */
package com.pelrarex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void normHp() {
        // Non-digits are dropped, a leading 0 becomes 62 and a missing 62 is prefixed; with no
        // digits at all the result is empty.
        assertEquals("62812345", DeviceUtil.normHp("0812-345"));
        assertEquals("62812", DeviceUtil.normHp("812"));
        assertEquals("62812", DeviceUtil.normHp("+62 812"));
        assertEquals("", DeviceUtil.normHp("abc"));
    }

    @Test
    public void deviceKeyPrefersStoredKeyThenAndroidIdThenClock() {
        long before = System.currentTimeMillis();
        String fromClock = DeviceUtil.deviceKey(app);
        // With no stored key and no ANDROID_ID the key is a clock reading, and a second call gives
        // the same one.
        assertTrue(Long.parseLong(fromClock) >= before);
        assertEquals(fromClock, DeviceUtil.deviceKey(app));

        Prefs.clearLocalDevice(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, " android-7 ");
        assertEquals("android-7", DeviceUtil.deviceKey(app));

        Prefs.setDeviceKey(app, "stored");
        assertEquals("stored", DeviceUtil.deviceKey(app));
    }
}
