package app.util;

import com.obnemex.app.HttpResponse;
import com.obnemex.app.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * The app's HTTP client for the activation and settings servers. Every answer, 4xx and 5xx
 * included, comes back as an HttpResponse with its body (read from the error stream for error
 * codes); a network failure throws.
 */
public final class ApiClient {

    public HttpResponse postJson(String url, int timeoutMs, String payload) throws IOException {
        return sendRequest("POST", url, Collections.<String, String>emptyMap(), payload, timeoutMs);
    }

    public HttpResponse putJson(String url, int timeoutMs, Map<String, String> headers, String body) throws IOException {
        return sendRequest("PUT", url, headers, body, timeoutMs);
    }

    public HttpResponse getText(String url, int timeoutMs, Map<String, String> headers) throws IOException {
        return sendRequest("GET", url, headers, null, timeoutMs);
    }

    /** A null body sends none; otherwise it goes out as UTF-8 JSON. The timeout covers connect and read. */
    public static HttpResponse sendRequest(String method, String url, Map<String, String> headers, String body, int timeoutMs)
            throws IOException {
        // The address setting (BackendAddress) may point the request at this machine.
        HttpURLConnection conn = NetworkUtils.INSTANCE.openConnection(url, null, timeoutMs, timeoutMs);
        try {
            conn.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new HttpResponse(status, readText(in));
        } finally {
            conn.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
