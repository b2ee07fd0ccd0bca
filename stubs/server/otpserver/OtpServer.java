// Stand-in for the school's server (not the real one), answering the app's three endpoints from
// its own data: the teachers' numbers listed in guru.txt beside this file, and devices bound in
// memory. Start it from the project's root: java stubs/server/otpserver/OtpServer.java [port] [min_version]
package otpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the three form-posted endpoints from memory. Status reports force_update when
 * app_version is below minVersion, allowed with the bound number when device_key is known, and
 * need_activation otherwise. Register binds the key only if the normalised number is in the file's
 * list, and reset unbinds it. Every answer is HTTP 200, so failures show only in the JSON.
 */
public class OtpServer {
    public static final Path NUMBERS = Path.of("stubs/server/otpserver/guru.txt");

    /** device_key to the fields it was registered with, no_hp normalised. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final HttpServer http;
    private final List<String> numbers;
    private final int minVersion;

    public OtpServer(int port, int minVersion) throws IOException {
        this.numbers = Files.readAllLines(NUMBERS).stream().map(String::trim).toList();
        this.minVersion = minVersion;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/apk_device_status.php", ex -> answer(ex, status(form(ex))));
        http.createContext("/register_device.php", ex -> answer(ex, register(form(ex))));
        http.createContext("/reset_device_apk.php", ex -> answer(ex, reset(form(ex))));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        OtpServer s = new OtpServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Server stand-in on http://localhost:" + s.http.getAddress().getPort() + "/");
    }

    private String status(Map<String, String> f) {
        int version;
        try {
            version = Integer.parseInt(f.getOrDefault("app_version", ""));
        } catch (NumberFormatException e) {
            version = 0;
        }
        if (version < minVersion) {
            return json("force_update", true, "message", "Versi APK " + version + " sudah tidak didukung. Silakan update APK.");
        }
        Map<String, String> device = devices.get(f.getOrDefault("device_key", ""));
        if (device != null) {
            return json("allowed", true, "no_hp_norm", device.get("no_hp"), "message", "Perangkat terdaftar.");
        }
        return json("need_activation", true, "message", "Perangkat belum terdaftar. Silakan aktivasi nomor.");
    }

    private String register(Map<String, String> f) {
        // 0812-345 becomes 62812345, and 812 becomes 62812.
        String no = f.getOrDefault("no_hp", "").replaceAll("\\D+", "");
        if (no.startsWith("0")) no = "62" + no.substring(1);
        if (!no.startsWith("62")) no = "62" + no;
        if (!numbers.contains(no)) {
            return json("ok", false, "status", "gagal", "message", "Nomor " + no + " tidak terdaftar di sekolah.");
        }
        Map<String, String> device = new HashMap<>(f);
        device.put("no_hp", no);
        devices.put(f.getOrDefault("device_key", ""), device);
        return json("ok", true, "status", "success", "no_hp_norm", no, "message", "Aktivasi nomor " + no + " berhasil.");
    }

    private String reset(Map<String, String> f) {
        devices.remove(f.getOrDefault("device_key", ""));
        return json("ok", true, "message", "Data perangkat dihapus dari server.");
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    /** Pairs of name and value; strings are quoted, booleans are not. */
    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(kv[i]).append("\":");
            Object v = kv[i + 1];
            sb.append(v instanceof String ? "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : v);
        }
        return sb.append('}').toString();
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
