/*
 * Drives MainActivity under Robolectric against real HTTP servers on localhost. It picks between
 * OtpServer, a server with one fixed answer and a closed port by rewriting the static
 * ApiClient.BASE_URL before each launch or click. Helpers find views by position in the layout's
 * root group: the image at 0, the view await watches at 3, the status text at 4 and the buttons
 * from 5 on, so a change to that layout order breaks them all. Every action is followed by await,
 * since the answer comes from another thread.
 */
package com.pelrarex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import otpserver.OtpServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The status text for an unknown device, as OtpServer words it; tests use startsWith because
     * the shown status can hold further lines.
     */
    private static final String ACTIVATION = "Perangkat belum terdaftar. Silakan aktivasi nomor.";

    private final Context app = RuntimeEnvironment.getApplication();
    private OtpServer server;
    private HttpServer fixed;

    @After
    public void stopServers() {
        if (server != null) server.http.stop(0);
        if (fixed != null) fixed.stop(0);
    }

    private void startServer(int minVersion) throws Exception {
        // Port 0 lets the system pick a free port, read back for BASE_URL, and minVersion sets
        // when force_update is answered.
        server = new OtpServer(0, minVersion);
        ApiClient.BASE_URL = "http://localhost:" + server.http.getAddress().getPort() + "/";
    }

    /** A server that gives every request the same answer, for the rules the stand-in never hits. */
    private void answerAlways(String body) throws Exception {
        fixed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        fixed.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // Status 200 with the exact length for every path and method, so whatever the app
            // asks, it gets this body as its JSON answer.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fixed.start();
        ApiClient.BASE_URL = "http://localhost:" + fixed.getAddress().getPort() + "/";
    }

    private static void noServer() {
        // Nothing is expected to listen on localhost port 1, so every request fails to connect and
        // the app shows its connection-failure text.
        ApiClient.BASE_URL = "http://localhost:1/";
    }

    static MainActivity launch() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(a);
        return a;
    }

    private static ViewGroup root(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Idles the main looper until the background request has called back and loading is hidden. */
    private static void await(MainActivity a) throws InterruptedException {
        // Gives up after 1000 rounds of idling plus a 10 ms sleep, about ten seconds, and returns
        // without failing, so a stuck request shows up as a wrong status in the next assertion.
        for (int i = 0; i < 1000 && root(a).getChildAt(3).getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String status(MainActivity a) {
        return ((TextView) root(a).getChildAt(4)).getText().toString();
    }

    static List<String> buttons(MainActivity a) {
        List<String> labels = new ArrayList<>();
        // Every child from index 5 on is cast to Button, so the buttons must be the last children
        // of the root group.
        for (int i = 5; i < root(a).getChildCount(); i++) {
            labels.add(((Button) root(a).getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private static void click(MainActivity a, String label) throws InterruptedException {
        // indexOf gives -1 for a label that is not shown, which lands on child 4, the status text,
        // so tests must click only labels that the current state offers.
        root(a).getChildAt(5 + buttons(a).indexOf(label)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(a);
    }

    private static void activate(MainActivity a, String number) throws InterruptedException {
        click(a, "Aktivasi Nomor Baru");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(number);
        confirm(a);
    }

    /** The dialog's button posts its click to the main looper, so that is idled before waiting. */
    private static void confirm(MainActivity a) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(a);
    }

    @Test
    public void startAsksPermissionReadsTokenAndShowsActivationForNewDevice() throws Exception {
        startServer(0);
        MainActivity a = launch();

        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(R.drawable.otpbg, shadowOf(((ImageView) root(a).getChildAt(0)).getDrawable())
                .getCreatedFromResId());
        assertEquals("OTP SIM-iNKa", a.getString(R.string.app_name));
        // The push token comes from the FirebaseMessaging stub as a random UUID, so only that it
        // is saved and non-empty can be checked.
        assertNotEquals("", Prefs.getFcm(app));
        assertTrue(status(a).startsWith(ACTIVATION));
        assertEquals(List.of("Hapus Data di APK", "Aktivasi Nomor Baru", "Refresh / Cek Lagi"), buttons(a));
    }

    @Test
    public void outdatedAppGetsOnlyRefresh() throws Exception {
        // With minVersion 2, the app's version 1, seen in the expected text, is too old, so
        // force_update is answered and only Refresh Status is offered.
        startServer(2);
        MainActivity a = launch();

        assertTrue(status(a).startsWith("Versi APK 1 sudah tidak didukung."));
        assertEquals(List.of("Refresh Status"), buttons(a));
    }

    @Test
    public void statusWithNeitherFlagAsksForRefresh() throws Exception {
        answerAlways("{}");
        assertTrue(status(launch()).startsWith("Status perangkat belum jelas."));
    }

    @Test
    public void refreshChecksAgainAfterConnectionFailure() throws Exception {
        noServer();
        MainActivity a = launch();
        assertTrue(status(a).startsWith("Gagal koneksi server."));

        startServer(0);
        click(a, "Refresh Status");
        assertTrue(status(a).startsWith(ACTIVATION));
    }

    @Test
    public void activationBindsDeviceWithItsIdentityAndToken() throws Exception {
        startServer(0);
        // Set before launch so that the device key is this ANDROID_ID and the binding can be
        // looked up under android-1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        MainActivity a = launch();

        // The dashes and the leading 0 go, so the number sent for binding is 6281234567890.
        activate(a, "0812-3456-7890");
        assertTrue(status(a).startsWith("APK normal dan aktif.\nAktivasi nomor 6281234567890 berhasil."));
        assertEquals("6281234567890", Prefs.getNoHp(app));
        Map<String, String> device = server.devices.get("android-1");
        assertEquals(DeviceUtil.deviceName(), device.get("device_name"));
        assertEquals(Prefs.getFcm(app), device.get("fcm_token"));

        // Clearing the stored number and refreshing shows that the app takes the number back from
        // the status answer's no_hp_norm.
        Prefs.setNoHp(app, "");
        click(a, "Refresh Status");
        assertTrue(status(a).startsWith("APK normal dan aktif.\nPerangkat terdaftar."));
        assertEquals("6281234567890", Prefs.getNoHp(app));
    }

    @Test
    public void activationRefusesEmptyAndUnlistedNumbers() throws Exception {
        startServer(0);
        MainActivity a = launch();

        activate(a, "abc");
        assertEquals("Nomor tidak boleh kosong.", status(a));

        // 0899 becomes 62899, which the test needs to be absent from guru.txt; a refused number is
        // not stored.
        activate(a, "0899");
        assertTrue(status(a).startsWith("Nomor 62899 tidak terdaftar di sekolah."));
        assertEquals("", Prefs.getNoHp(app));

        noServer();
        activate(a, "0899");
        assertTrue(status(a).startsWith("Gagal aktivasi: "));
    }

    @Test
    public void registerSuccessRules() throws Exception {
        noServer();
        MainActivity a = launch();
        // Each row is the extra JSON in a need_activation answer plus the number the app should
        // store, and an empty number means failure. The answer's no_hp wins over the typed number,
        // so the first row stores 62811 though 0812 was typed. Status values SUCCESS, ok and
        // Berhasil, and a message containing BERHASIL, count as success whatever their letter
        // case; status gagal does not.
        String[][] wins = {{"\"ok\":true,\"no_hp\":\"62811\"", "62811"}, {"\"status\":\"SUCCESS\"", "62812"},
                {"\"status\":\"ok\"", "62812"}, {"\"status\":\"Berhasil\"", "62812"},
                {"\"message\":\"Nomor BERHASIL didaftarkan\"", "62812"}, {"\"status\":\"gagal\"", ""}};
        for (String[] win : wins) {
            Prefs.setNoHp(app, "");
            answerAlways("{\"need_activation\":true," + win[0] + "}");
            click(a, "Refresh Status");
            activate(a, "0812");
            assertEquals(win[0], win[1].isEmpty() ? "Aktivasi gagal." : "APK normal dan aktif.",
                    status(a).split("\n")[0]);
            assertEquals(win[1], Prefs.getNoHp(app));
            // Stopped here because the next answerAlways replaces fixed, and @After only stops the
            // last one.
            fixed.stop(0);
        }
    }

    @Test
    public void resetClearsLocalDataAndChecksAgainEvenWithNoServer() throws Exception {
        startServer(0);
        Prefs.setNoHp(app, "62899");
        Prefs.setDeviceKey(app, "old-key");
        MainActivity a = launch();

        click(a, "Hapus Data di APK");
        confirm(a);
        assertEquals("", Prefs.getNoHp(app));
        assertNotEquals("old-key", Prefs.getDeviceKey(app));
        // After the reset the status is checked again, and the new key is unknown to the server,
        // so activation is asked for.
        assertTrue(status(a).startsWith(ACTIVATION));

        Prefs.setNoHp(app, "62899");
        noServer();
        click(a, "Hapus Data di APK");
        confirm(a);
        assertEquals("", Prefs.getNoHp(app));
        assertTrue(status(a).startsWith("Gagal koneksi server."));
    }

    @Test
    public void httpLinksAreReopenedAndOtherDataIgnored() throws Exception {
        noServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://sekolah.example/absen"))).setup();

        // An https VIEW intent is passed on as a new VIEW intent for the same link, with
        // CATEGORY_BROWSABLE added.
        Intent open = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://sekolah.example/absen", open.getDataString());
        assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));

        // newIntent delivers to the running activity; a mailto link starts nothing, while an http
        // link is reopened.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:guru@sekolah.example")));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://sekolah.example/")));
        assertEquals("http://sekolah.example/", shadowOf(c.get()).getNextStartedActivity().getDataString());
    }
}
