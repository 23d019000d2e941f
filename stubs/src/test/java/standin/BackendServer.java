package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * STAND-IN for the app's own backend servers (node1..node4.example, the config mirrors, the DoH
 * resolvers), which cannot be had here. One small HTTP server on loopback, started by the tests and
 * by the start command; the address setting (app.util.BackendAddress, property avpn.backend) points
 * the app at it. Each endpoint works from what the request carries:
 * - POST /api/v1/activation/activate, /api/v1/activation/check, /api/v1/check: a licence server
 *   that ALWAYS refuses: 400 "invalid" for a malformed request, 403 "invalid" ("key not found") for
 *   a well-formed one. It holds no keys and never answers ok.
 * - GET|PUT /api/v1/user/prefs (flat body) and /api/v1/prefs ({"prefs":{..},"updated_at":n}): one
 *   prefs object per account (X-AVPN-Key, else the Authorization bearer token; 401 without either),
 *   merged key by key on PUT and stamped with the server's updated_at (seconds); 404 until stored.
 *   The stand-in does not check the key against the licence server.
 * - GET /status.json: the cluster status (beacon, issued leases) with ETag; If-None-Match → 304.
 * - POST /api/v2/lease: a lease for the posted device_id (entry_host, ttl_sec, lease_id).
 * - GET /profile.json (config mirror) and /routing_policy.json (nodes), with ETag. The profile
 *   carries no signature_ed25519: the stand-in holds no signing key.
 * - GET /dns-query, /resolve (DoH JSON): TXT answer for the bootstrap name (unsigned), else NXDOMAIN.
 * OtaDiagEndpoints.register(server) adds the update, probe and diagnostics endpoints.
 */
public final class BackendServer implements AutoCloseable {

    public static final String BOOTSTRAP_NAME = "_bootstrap.config-mirror.example";
    private static final Pattern KEY = Pattern.compile("^AVPN-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$");

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JSONObject> prefsByAccount = new ConcurrentHashMap<>();
    private final Map<String, String> leaseByDevice = new ConcurrentHashMap<>();
    private final long startedAtSec = System.currentTimeMillis() / 1000L;
    private boolean pointed;
    private String previous;

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    /** Binds 127.0.0.1 on a free port and serves every endpoint, other helpers' included. */
    public static BackendServer start() throws IOException {
        BackendServer s = new BackendServer();
        s.handle("/", ex -> replyJson(ex, 404, "{\"error\":\"not_found\"}"));
        s.handle("/api/v1/activation/activate", s::licence);
        s.handle("/api/v1/activation/check", s::licence);
        s.handle("/api/v1/check", s::licence);
        s.handle("/api/v1/user/prefs", ex -> s.prefs(ex, false));
        s.handle("/api/v1/prefs", ex -> s.prefs(ex, true));
        s.handle("/status.json", ex -> replyTagged(ex, s.status()));
        s.handle("/api/v2/lease", s::lease);
        s.handle("/profile.json", ex -> replyTagged(ex, s.profile()));
        s.handle("/routing_policy.json", ex -> replyTagged(ex, s.policy()));
        s.handle("/dns-query", s::doh);
        s.handle("/resolve", s::doh);
        OtaDiagEndpoints.register(s);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:PORT", the value of the address setting. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** Sets the address setting (avpn.backend) to this server; close() puts the earlier value back. */
    public BackendServer pointAppHere() {
        previous = System.setProperty("avpn.backend", address());
        pointed = true;
        return this;
    }

    /**
     * "METHOD /path STATUS" of every request served, in the order they came. A client can have the whole reply
     * before the handler's thread has logged it, so this waits (up to 5 s) for the replies still being logged.
     */
    public List<String> requests() {
        synchronized (requests) {
            long end = System.currentTimeMillis() + 5000;
            while (requests.contains(null) && System.currentTimeMillis() < end) {
                try {
                    requests.wait(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            List<String> served = new ArrayList<>(requests);
            served.removeIf(Objects::isNull);
            return served;
        }
    }

    /** Serves path and everything under it (the JDK's prefix match; the longest path wins). */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            // the request's place in the log is taken on arrival, its line written once it is answered
            int slot;
            synchronized (requests) {
                slot = requests.size();
                requests.add(null);
            }
            try {
                handler.handle(ex);
            } catch (RuntimeException | IOException e) {
                if (ex.getResponseCode() < 0) replyJson(ex, 500, JSONObject.quote(String.valueOf(e)));
            } finally {
                synchronized (requests) {
                    requests.set(slot, ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + ex.getResponseCode());
                    requests.notifyAll();
                }
                ex.close();
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
        if (pointed && previous == null) {
            System.clearProperty("avpn.backend");
        } else if (pointed) {
            System.setProperty("avpn.backend", previous);
        }
    }

    // ---- helpers for endpoint code ----

    public static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        boolean empty = body == null || body.length == 0 || status == 304 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void replyJson(HttpExchange ex, int status, String json) throws IOException {
        reply(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject jsonBody(HttpExchange ex) throws IOException {
        try {
            return new JSONObject(readBody(ex));
        } catch (JSONException e) {
            return null;
        }
    }

    /** GET with a strong ETag over the body; a matching If-None-Match gets 304. */
    private static void replyTagged(HttpExchange ex, String body) throws IOException {
        String etag = "\"" + sha256(body.getBytes(StandardCharsets.UTF_8)).substring(0, 16) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            reply(ex, 304, null, null);
        } else {
            replyJson(ex, 200, body);
        }
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- endpoints ----

    private void licence(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            replyJson(ex, 405, "{\"ok\":false,\"status\":\"invalid\",\"message\":\"POST only\"}");
            return;
        }
        JSONObject req = jsonBody(ex);
        String key = req == null ? "" : req.optString("key", "");
        String deviceId = req == null ? "" : req.optString("device_id", "").trim();
        JSONObject answer = new JSONObject();
        try {
            answer.put("ok", false).put("status", "invalid");
            if (!KEY.matcher(key).matches() || deviceId.isEmpty() || deviceId.length() > 256) {
                answer.put("message", "Неверный запрос: нужен ключ AVPN-XXXX-XXXX-XXXX и device_id");
                replyJson(ex, 400, answer.toString());
            } else {
                answer.put("message", "Ключ " + key + " не найден");
                replyJson(ex, 403, answer.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String account(Headers headers) {
        String key = headers.getFirst("X-AVPN-Key");
        if (key != null && KEY.matcher(key.trim()).matches()) return "key:" + key.trim();
        String auth = headers.getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ") && !auth.substring(7).trim().isEmpty()) {
            return "token:" + auth.substring(7).trim();
        }
        return null;
    }

    private void prefs(HttpExchange ex, boolean wrapped) throws IOException {
        String account = account(ex.getRequestHeaders());
        if (account == null) {
            replyJson(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        try {
            if (ex.getRequestMethod().equals("PUT")) {
                String raw = readBody(ex);
                if (raw.getBytes(StandardCharsets.UTF_8).length > 16384) {
                    replyJson(ex, 413, "{\"error\":\"too_large\"}");
                    return;
                }
                JSONObject body;
                try {
                    body = new JSONObject(raw);
                } catch (JSONException e) {
                    replyJson(ex, 400, "{\"error\":\"bad_json\"}");
                    return;
                }
                JSONObject incoming = body.optJSONObject("prefs") != null ? body.getJSONObject("prefs") : body;
                long now = System.currentTimeMillis() / 1000L;
                JSONObject merged;
                synchronized (prefsByAccount) {
                    JSONObject old = prefsByAccount.get(account);
                    merged = old == null ? new JSONObject() : new JSONObject(old.toString());
                    for (Iterator<String> it = incoming.keys(); it.hasNext(); ) {
                        String k = it.next();
                        if (!k.equals("updated_at")) merged.put(k, incoming.get(k));
                    }
                    merged.put("updated_at", now);
                    prefsByAccount.put(account, merged);
                }
                replyJson(ex, 200, new JSONObject().put("ok", true).put("updated_at", now).toString());
            } else if (ex.getRequestMethod().equals("GET")) {
                JSONObject stored = prefsByAccount.get(account);
                if (stored == null) {
                    replyJson(ex, 404, "{\"error\":\"no_prefs\"}");
                } else if (wrapped) {
                    JSONObject inner = new JSONObject(stored.toString());
                    inner.remove("updated_at");
                    replyJson(ex, 200, new JSONObject().put("prefs", inner).put("updated_at", stored.getLong("updated_at")).toString());
                } else {
                    replyJson(ex, 200, stored.toString());
                }
            } else {
                replyJson(ex, 405, "{\"error\":\"method\"}");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void lease(HttpExchange ex) throws IOException {
        JSONObject req = ex.getRequestMethod().equals("POST") ? jsonBody(ex) : null;
        if (req == null) {
            replyJson(ex, 400, "{\"error\":\"bad_request\"}");
            return;
        }
        String deviceId = req.optString("device_id", "");
        String leaseId = UUID.randomUUID().toString();
        leaseByDevice.put(deviceId, leaseId);
        try {
            replyJson(ex, 200, new JSONObject()
                    .put("lease_id", leaseId)
                    .put("device_id", deviceId)
                    .put("client", req.optString("client", ""))
                    .put("client_version", req.optString("version", ""))
                    .put("entry_host", "127.0.0.1")
                    .put("entry_port", port())
                    .put("ttl_sec", 1200)
                    .put("issued_at", System.currentTimeMillis() / 1000L)
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String status() {
        try {
            return new JSONObject()
                    .put("started_at", startedAtSec)
                    .put("beacon", "http://" + address() + "/probe/health")
                    .put("active_leases", leaseByDevice.size())
                    .put("isp_rankings", new JSONObject())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String profile() {
        try {
            return new JSONObject()
                    .put("config_version", 1)
                    .put("exit", new JSONObject().put("ip", "127.0.0.1").put("hy2", new JSONObject().put("port", 4443)))
                    .put("ru_relays", new JSONArray())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String policy() {
        try {
            JSONObject nodes = new JSONObject();
            for (String node : new String[]{"msk", "hel2", "hel1", "yc", "prg"}) {
                nodes.put(node, new JSONObject().put("status", "green").put("load_pct", 100 * leaseByDevice.size() / 50));
            }
            return new JSONObject().put("nodes", nodes).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void doh(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) query.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        String name = query.getOrDefault("name", "");
        String type = query.getOrDefault("type", "");
        try {
            JSONObject answer = new JSONObject();
            if (name.equalsIgnoreCase(BOOTSTRAP_NAME) && (type.equalsIgnoreCase("TXT") || type.equals("16"))) {
                // the stand-in's mirror list; unsigned, since it holds no signing key
                String bootstrap = new JSONObject().put("version", 1)
                        .put("mirrors", new JSONArray().put("https://config-mirror.example")).toString();
                answer.put("Status", 0).put("Answer", new JSONArray().put(new JSONObject()
                        .put("name", name).put("type", 16).put("TTL", 300)
                        .put("data", "\"" + bootstrap.replace("\"", "\\\"") + "\"")));
            } else {
                answer.put("Status", 3);
            }
            replyJson(ex, 200, answer.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
