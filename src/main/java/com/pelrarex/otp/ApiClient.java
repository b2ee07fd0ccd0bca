/*
 * Posts a URL-encoded form to BASE_URL plus a path, on a new thread for each call, and gives the
 * parsed JSON object or an error text to a Callback. commonBody gathers the identity fields,
 * postAsync turns any exception from post into a failed result, and post encodes, sends, checks
 * the status and reads the reply. The callback runs on that worker thread, not the main one.
 * BASE_URL is read on each request, so changing it redirects later calls.
 */
package com.pelrarex.otp;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts form fields to the school server, off the main thread, and hands back its JSON answer.
 */
public class ApiClient {

    /** The server's base URL; it points at the server stand-in on this machine. */
    public static String BASE_URL = "http://localhost:8080/";

    public interface Callback {
        /** ok is true only for an HTTP 2xx JSON answer; otherwise json is null and err says why. */
        void onResult(boolean ok, JSONObject json, String err);
    }

    /** The fields every request carries. */
    public static Map<String, String> commonBody(Context c, String noHp, String fcmToken) {
        // Insertion order is kept, so the encoded form always lists the fields in this order.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("no_hp", noHp);
        body.put("fcm_token", fcmToken);
        body.put("device_key", DeviceUtil.deviceKey(c));
        body.put("android_id", DeviceUtil.androidId(c));
        body.put("device_name", DeviceUtil.deviceName());
        body.put("app_version", String.valueOf(appVersion(c)));
        return body;
    }

    @SuppressWarnings("deprecation")
    private static int appVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // A failed lookup sends version 0 instead of failing the whole request.
            return 0;
        }
    }

    public static void postAsync(String path, Map<String, String> body, Callback cb) {
        new Thread(() -> {
            JSONObject json;
            try {
                json = post(path, body);
            } catch (Exception e) {
                // Exceptions without a message fall back to toString, which names the exception
                // class.
                cb.onResult(false, null, e.getMessage() == null ? e.toString() : e.getMessage());
                return;
            }
            // Called outside the try, so an exception thrown by the callback itself is not
            // reported as a second, failed result.
            cb.onResult(true, json, null);
        }).start();
    }

    private static JSONObject post(String path, Map<String, String> body) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : body.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            // A non-2xx reply fails with its body unread; for example, a 404 gives err "HTTP 404".
            if (code < 200 || code > 299) throw new Exception("HTTP " + code);

            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
            }
            // A reply that is not a JSON object throws here and also reaches the callback as
            // ok=false.
            return new JSONObject(text.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
