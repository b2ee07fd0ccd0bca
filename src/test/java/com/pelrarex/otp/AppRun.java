/*
 * Reuses MainActivityTest's launch and view helpers to start the app, wait for the status check
 * and print the status text and button labels; it asserts nothing, so it passes whatever the
 * server answers.
 */
package com.pelrarex.otp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against the server at ApiClient.BASE_URL and prints what the
 * screen shows once the status check has answered. Not a test: run it with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void start() throws InterruptedException {
        MainActivity a = MainActivityTest.launch();
        System.out.println("\n" + MainActivityTest.status(a) + "\nButtons: " + MainActivityTest.buttons(a) + "\n");
    }
}
