/*
 * Builds its screen in code and drives the device's activation state against a server. On start it
 * asks for notification permission, lays out a fixed column of five views, hands any web link from
 * the launching intent to another app, then fetches the messaging token and posts a status check.
 * The reply picks one of three button sets (normal, refresh only, activation), added below the
 * fixed views and replaced on each result. Activation and reset post to the server, update Prefs,
 * and return to the same screens.
 */
package com.pelrarex.otp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends Activity {
    /**
     * Column whose first five children are fixed (logo, title, subtitle, spinner, status text);
     * clearButtons relies on that count.
     */
    private LinearLayout root;
    private TextView status;
    private TextView title;
    private TextView sub;
    private ProgressBar loading;

    /**
     * Token sent with every server post; it stays empty until a token fetch succeeds, and reset
     * empties it again.
     */
    private String fcmToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must exist before loadFcmAndCheck, which touches loading and status at once;
        // the status check itself waits for the token callback.
        requestNotifPermission();
        buildBaseUi();
        handleOpenLink(getIntent());
        loadFcmAndCheck();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls in step with the newest link.
        setIntent(intent);
        handleOpenLink(intent);
    }

    private void handleOpenLink(Intent intent) {
        if (intent == null) return;

        Uri data = intent.getData();
        if (data == null) return;

        String url = data.toString();
        // Only data whose text starts with http, which covers http and https, is handed on; other
        // schemes are ignored.
        if (url.startsWith("http")) {
            Intent open = new Intent(Intent.ACTION_VIEW, data);
            open.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(open);
        }
    }

    private void requestNotifPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Asked only on API 33 and up, where posting notifications needs runtime consent;
                // the request is asynchronous and does not hold up the rest of onCreate.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10);
            }
        }
    }

    private void buildBaseUi() {
        ScrollView sv = new ScrollView(this);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 48, 32, 32);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.rgb(15, 23, 42));
        sv.addView(root);

        ImageView logo = new ImageView(this);
        int logoRes = getResources().getIdentifier("otpbg", "drawable", getPackageName());
        logo.setImageResource(logoRes);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(180, 180);
        logoLp.setMargins(0, 0, 0, 16);
        root.addView(logo, logoLp);

        title = new TextView(this);
        title.setText("OTP SIM-iNKa");
        title.setTextColor(Color.WHITE);
        title.setTextSize(26);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, 8);
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        sub = new TextView(this);
        sub.setText("Aplikasi OTP & Link Absensi");
        sub.setTextColor(Color.rgb(203, 213, 225));
        sub.setTextSize(14);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 0, 0, 24);
        root.addView(sub, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        loading = new ProgressBar(this);
        // Logo, title, subtitle, this spinner and status are children 0 to 4, since clearButtons
        // deletes from index 5 on.
        root.addView(loading);

        status = new TextView(this);
        status.setTextColor(Color.rgb(226, 232, 240));
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 24, 0, 24);
        root.addView(status, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        setContentView(sv);
    }

    private void loadFcmAndCheck() {
        loading.setVisibility(View.VISIBLE);
        status.setText("Membaca token perangkat...");

        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> {
                    // On failure or a null token, fcmToken keeps its old value and Prefs is not
                    // touched, yet the status check still runs, so the server can receive an empty
                    // token.
                    if (task.isSuccessful() && task.getResult() != null) {
                        fcmToken = task.getResult();
                        Prefs.setFcm(this, fcmToken);
                    }
                    checkDeviceStatus();
                });
    }

    private void checkDeviceStatus() {
        String noHp = Prefs.getNoHp(this);

        loading.setVisibility(View.VISIBLE);
        status.setText("Mengecek data perangkat di server...");

        // A missing or blank stored number is sent as an empty string, which is what Prefs returns
        // before any number has been saved.
        String nomorKirim = "";
        if (noHp != null && !noHp.trim().isEmpty()) {
            nomorKirim = noHp.trim();
        }

        ApiClient.postAsync(
                "apk_device_status.php",
                ApiClient.commonBody(this, nomorKirim, fcmToken),
                (ok, json, err) -> runOnUiThread(() -> {
                    // Runs on the main thread through runOnUiThread, so views can be changed; the
                    // spinner is hidden before any branch.
                    loading.setVisibility(View.GONE);

                    if (!ok || json == null) {
                        showOnlyRefresh("Gagal koneksi server.\n\nSilakan cek internet lalu tekan Refresh.");
                        return;
                    }

                    // Missing fields count as false or empty. Checks run in a fixed order:
                    // force_update wins over allowed, allowed over need_activation, and anything
                    // else falls to refresh only; for example, allowed true with force_update true
                    // still shows the update message.
                    boolean allowed = json.optBoolean("allowed", false);
                    boolean needActivation = json.optBoolean("need_activation", false);
                    boolean forceUpdate = json.optBoolean("force_update", false);
                    String msg = json.optString("message", "");

                    if (forceUpdate) {
                        showOnlyRefresh(msg == null || msg.trim().isEmpty()
                                ? "Versi APK lama. Silakan update APK OTP SIM-iNKa terbaru."
                                : msg);
                        return;
                    }

                    if (allowed) {
                        // The server's form of the number replaces the stored one only when
                        // non-blank, so later checks send that form.
                        String noServer = json.optString("no_hp_norm", "");
                        if (noServer != null && !noServer.trim().isEmpty()) {
                            Prefs.setNoHp(this, noServer.trim());
                        }

                        showNormal(msg == null || msg.trim().isEmpty()
                                ? "Perangkat aktif."
                                : msg);
                        return;
                    }

                    if (needActivation) {
                        showActivation(msg == null || msg.trim().isEmpty()
                                ? "Data perangkat tidak ditemukan di server. Silakan hapus data APK lalu aktivasi kembali."
                                : msg);
                        return;
                    }

                    showOnlyRefresh(msg == null || msg.trim().isEmpty()
                            ? "Status perangkat belum jelas. Tekan Refresh untuk cek ulang."
                            : msg);
                })
        );
    }

    private void clearButtons() {
        // Removes everything after the five fixed views, so each show method starts from the same
        // base; a sixth fixed view added above would be deleted here.
        while (root.getChildCount() > 5) {
            root.removeViewAt(5);
        }
    }

    /**
     * Appends the button to root after whatever is already there and returns it so the caller can
     * attach a listener; the order of makeButton calls is the on-screen order.
     */
    private Button makeButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(16);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 12, 0, 0);

        root.addView(b, lp);
        return b;
    }

    private void showNormal(String msg) {
        clearButtons();

        // Unlike showOnlyRefresh, a fixed heading comes first and msg is added on its own line.
        String teks = "APK normal dan aktif.";
        if (msg != null && !msg.trim().isEmpty()) {
            teks += "\n" + msg;
        }

        String noHp = Prefs.getNoHp(this);
        if (noHp != null && !noHp.trim().isEmpty()) {
            teks += "\n\nNomor: " + noHp;
        }

        teks += "\nDevice: " + DeviceUtil.deviceName();

        status.setText(teks);

        Button refresh = makeButton("Refresh Status");
        refresh.setOnClickListener(view -> checkDeviceStatus());
    }

    private void showOnlyRefresh(String msg) {
        clearButtons();

        // msg is used as given; each caller here passes non-empty text, using a default when the
        // server message is blank.
        String teks = msg;

        String noHp = Prefs.getNoHp(this);
        if (noHp != null && !noHp.trim().isEmpty()) {
            teks += "\n\nNomor: " + noHp;
        }

        teks += "\nDevice: " + DeviceUtil.deviceName();

        status.setText(teks);

        Button refresh = makeButton("Refresh Status");
        refresh.setOnClickListener(view -> checkDeviceStatus());
    }

    private void showActivation(String msg) {
        clearButtons();

        status.setText(msg + "\n\nDevice: " + DeviceUtil.deviceName());

        // Three buttons in this order: wipe local data, enter a new number, recheck.
        Button hapus = makeButton("Hapus Data di APK");
        hapus.setOnClickListener(view -> confirmReset());

        Button aktivasi = makeButton("Aktivasi Nomor Baru");
        aktivasi.setOnClickListener(view -> showInputNomor());

        Button refresh = makeButton("Refresh / Cek Lagi");
        refresh.setOnClickListener(view -> checkDeviceStatus());
    }

    private void showInputNomor() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint("Contoh: 081234567890");
        input.setSingleLine(true);

        new AlertDialog.Builder(this)
                .setTitle("Aktivasi Nomor Baru")
                .setMessage("Masukkan nomor HP/WA guru yang terdaftar di SIM-iNKa.")
                .setView(input)
                .setPositiveButton("Aktivasi", (dialog, which) -> {
                    // The dialog closes on the press either way, so an empty number, including
                    // input of only symbols or spaces that normHp strips away, is reported in the
                    // status text.
                    String no = DeviceUtil.normHp(input.getText().toString());

                    if (no.isEmpty()) {
                        status.setText("Nomor tidak boleh kosong.");
                        return;
                    }

                    registerDevice(no);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    private void registerDevice(String noHp) {
        loading.setVisibility(View.VISIBLE);
        status.setText("Mengaktifkan perangkat...");

        // The body is built from the normalized number and the current token; a failed post keeps
        // the user on the activation screen with the error text.
        ApiClient.postAsync(
                "register_device.php",
                ApiClient.commonBody(this, noHp, fcmToken),
                (ok, json, err) -> runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);

                    if (!ok || json == null) {
                        showActivation("Gagal aktivasi: " + err);
                        return;
                    }

                    String statusServer = json.optString("status", "");
                    String messageServer = json.optString("message", "");

                    // The number to store falls back from no_hp_norm to no_hp to the locally
                    // normalized input, so a reply without either still saves the typed number in
                    // normalized form.
                    String noNorm = json.optString("no_hp_norm", "");
                    if (noNorm == null || noNorm.trim().isEmpty()) {
                        noNorm = json.optString("no_hp", "");
                    }
                    if (noNorm == null || noNorm.trim().isEmpty()) {
                        noNorm = noHp;
                    }

                    // Any one signal counts as success: a true ok flag, a status of success, ok or
                    // berhasil in any letter case, or a message containing berhasil; for example,
                    // status "OK" alone is enough.
                    boolean sukses =
                            json.optBoolean("ok", false)
                                    || "success".equalsIgnoreCase(statusServer)
                                    || "ok".equalsIgnoreCase(statusServer)
                                    || "berhasil".equalsIgnoreCase(statusServer)
                                    || messageServer.toLowerCase().contains("berhasil");

                    if (sukses) {
                        // Only a successful activation stores the number; the refresh button on
                        // the normal screen then sends it.
                        Prefs.setNoHp(this, noNorm.trim());

                        showNormal(messageServer == null || messageServer.trim().isEmpty()
                                ? "Aktivasi berhasil."
                                : messageServer);
                    } else {
                        showActivation(messageServer == null || messageServer.trim().isEmpty()
                                ? "Aktivasi gagal."
                                : messageServer);
                    }
                })
        );
    }

    private void confirmReset() {
        // Nothing is deleted until the positive button is pressed; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Hapus Data di APK?")
                .setMessage("Data lokal APK akan dihapus.\n\nGunakan ini hanya jika data perangkat memang sudah tidak ada di server.")
                .setPositiveButton("Hapus", (dialog, which) -> resetLocalAndServer())
                .setNegativeButton("Batal", null)
                .show();
    }

    private void resetLocalAndServer() {
        // The number is read before the post because the local data is wiped inside the callback.
        String oldNo = Prefs.getNoHp(this);

        loading.setVisibility(View.VISIBLE);
        status.setText("Menghapus data perangkat...");

        ApiClient.postAsync(
                "reset_device_apk.php",
                ApiClient.commonBody(this, oldNo == null ? "" : oldNo, fcmToken),
                (ok, json, err) -> runOnUiThread(() -> {
                    // Local data is wiped whatever the server answered, even when ok is false or
                    // the post failed.
                    Prefs.clearLocalDevice(this);
                    fcmToken = "";

                    loading.setVisibility(View.GONE);

                    // loadFcmAndCheck replaces this text with its progress message at once, while
                    // the activation buttons stay until the next status result clears them.
                    showActivation("Data APK sudah dihapus. Silakan aktivasi nomor baru.");
                    loadFcmAndCheck();
                })
        );
    }
}
