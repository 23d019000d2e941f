package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the app's update mirrors (203-0-113-1x.mirror.example, downloads.example), its probe
 * endpoints and its diagnostics upload, which cannot be had here. BackendServer.start() registers
 * these endpoints; the address setting points the app's URLs at that server.
 * - GET /releases/latest.json: the release manifest, built from the APK file the stand-in serves
 *   (its real size and SHA-256, taken when the release is published). By default the release is the
 *   build's own resource APK (android_resource_apk of Robolectric's test_config.properties) at the
 *   version the app's manifest declares; tests publish another one with publish(). 404 when none.
 * - GET /releases/NAME: that APK file, read from disk on each request.
 * - GET /probe/NNk: NN KiB of bytes (speed probes); GET /probe/health: 200 "ok".
 * - POST /api/v1/diag: a diagnostics report; taken (200) when it carries X-Diag-Token and is a JSON
 *   object with schema_version, else 400. Taken reports are kept for reports().
 * Answers over the server's port also work when the app uses that port as its local HTTP proxy (the
 * request then names an absolute URL; the path decides).
 */
public final class OtaDiagEndpoints {

    private static final Pattern PROBE_SIZE = Pattern.compile("^/probe/(\\d+)k$");

    private static volatile Release release;
    private static final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());

    private OtaDiagEndpoints() {
    }

    /** One published release: the file and what the manifest says about it. */
    private static final class Release {
        final File apk;
        final String apkName;
        final long sizeBytes;
        final String sha256;
        final int versionCode;
        final String versionName;
        final String changelog;

        Release(File apk, String apkName, int versionCode, String versionName, String changelog) throws IOException {
            this.apk = apk;
            this.apkName = apkName;
            this.sizeBytes = apk.length();
            this.sha256 = BackendServer.sha256(Files.readAllBytes(apk.toPath()));
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.changelog = changelog;
        }
    }

    public static void register(BackendServer server) {
        reports.clear();
        release = null;
        try {
            publishBuildApk();
        } catch (IOException e) {
            // no build APK to serve: latest.json answers 404 until a release is published
        }
        server.handle("/releases/", OtaDiagEndpoints::releases);
        server.handle("/probe/", OtaDiagEndpoints::probe);
        server.handle("/api/v1/diag", OtaDiagEndpoints::diag);
    }

    /** Publishes apk as the current release; the manifest takes its size and SHA-256 now. */
    public static void publish(File apk, int versionCode, String versionName, String changelog) throws IOException {
        release = new Release(apk, "obnemex-" + versionName + ".apk", versionCode, versionName, changelog);
    }

    /** The build's resource APK (a real APK file made by aapt from the app's manifest and res). */
    public static File buildApk() throws IOException {
        return new File(testConfig().getProperty("android_resource_apk"));
    }

    /** The reports the upload endpoint took, oldest first. */
    public static List<JSONObject> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    private static void publishBuildApk() throws IOException {
        String manifest = new String(Files.readAllBytes(new File(testConfig().getProperty("android_merged_manifest")).toPath()), "UTF-8");
        Matcher code = Pattern.compile("android:versionCode=\"(\\d+)\"").matcher(manifest);
        Matcher name = Pattern.compile("android:versionName=\"([^\"]+)\"").matcher(manifest);
        File apk = buildApk();
        if (code.find() && name.find() && apk.isFile()) {
            publish(apk, Integer.parseInt(code.group(1)), name.group(1), "");
        }
    }

    private static Properties testConfig() throws IOException {
        Properties p = new Properties();
        try (InputStream in = OtaDiagEndpoints.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            if (in == null) throw new IOException("test_config.properties not on the class path");
            p.load(in);
        }
        return p;
    }

    private static void releases(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Release r = release;
        if (r == null) {
            BackendServer.replyJson(ex, 404, "{\"error\":\"no_release\"}");
        } else if (path.equals("/releases/latest.json")) {
            JSONObject variant = new JSONObject();
            JSONObject manifest = new JSONObject();
            try {
                variant.put("apk_name", r.apkName).put("size_bytes", r.sizeBytes).put("sha256", r.sha256);
                manifest.put("version_code", r.versionCode).put("version_name", r.versionName)
                        .put("changelog", r.changelog).put("downloads", new JSONObject().put("lite", variant));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            BackendServer.replyJson(ex, 200, manifest.toString());
        } else if (path.equals("/releases/" + r.apkName)) {
            BackendServer.reply(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(r.apk.toPath()));
        } else {
            BackendServer.replyJson(ex, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static void probe(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher size = PROBE_SIZE.matcher(path);
        if (path.equals("/probe/health")) {
            BackendServer.reply(ex, 200, "text/plain", "ok".getBytes("UTF-8"));
        } else if (size.matches()) {
            byte[] body = new byte[Integer.parseInt(size.group(1)) * 1024];
            for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
            BackendServer.reply(ex, 200, "application/octet-stream", body);
        } else {
            BackendServer.replyJson(ex, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static void diag(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            BackendServer.replyJson(ex, 405, "{\"error\":\"method\"}");
            return;
        }
        String body = BackendServer.readBody(ex);
        JSONObject report;
        try {
            report = new JSONObject(body);
        } catch (JSONException e) {
            report = null;
        }
        if (report == null || !report.has("schema_version") || ex.getRequestHeaders().getFirst("X-Diag-Token") == null) {
            BackendServer.replyJson(ex, 400, "{\"ok\":false}");
            return;
        }
        reports.add(report);
        BackendServer.replyJson(ex, 200, "{\"ok\":true,\"id\":" + reports.size() + "}");
    }
}
