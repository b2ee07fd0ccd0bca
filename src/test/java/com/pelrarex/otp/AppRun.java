package com.pelrarex.otp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against the server at ApiClient.BASE_URL and prints what the
 * screen shows once the status check has answered. Not a test: run it with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void start() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = a.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < 2000 && root.getChildAt(3).getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        StringBuilder screen = new StringBuilder("\n=== " + a.getString(R.string.app_name) + " ===\n");
        for (int i = 4; i < root.getChildCount(); i++) {
            String text = ((TextView) root.getChildAt(i)).getText().toString();
            screen.append(i == 4 ? text + "\n" : "[" + text + "]\n");
        }
        System.out.println(screen);
    }
}
