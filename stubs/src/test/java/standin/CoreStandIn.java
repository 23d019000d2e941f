/*
 * Stand-in for the xray and sing-box core binaries (libxray.so, libsingbox.so) that ObneMexService starts from
 * nativeLibraryDir as "<binary> run -c <config>". The real cores can't be had here. This small program reads the
 * config it is given (xray.json or singbox.json as ConfigGenerator writes them), opens the local ports it names and
 * proxies through them: SOCKS5 and HTTP (CONNECT and plain requests) on the mixed/socks/http inbounds, with sing-box's
 * route rules and selector groups choosing the outbound. Every outbound forwards straight to the target (there is no
 * remote node); when the launcher was installed with avpn.backend set, non-loopback targets go to the stand-in
 * backend instead, as app.util.BackendAddress does. sing-box's config also opens the clash API
 * (experimental.clash_api): /proxies (GET, PUT to select), /connections (GET, DELETE), /cache/dns/flush, all behind
 * the Bearer secret. It logs one line per connection on stdout and stops when killed. CoreBinaries.install writes
 * the launchers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class CoreStandIn {
    private final Map<String, Object> config;
    private final boolean xray;
    private final Map<String, Map<String, Object>> outbounds = new LinkedHashMap<>();
    private final Map<String, String> selected = new ConcurrentHashMap<>();
    private final Map<String, Tracked> connections = new ConcurrentHashMap<>();
    private final AtomicLong uploadTotal = new AtomicLong();
    private final AtomicLong downloadTotal = new AtomicLong();
    private final String backend = System.getProperty("avpn.backend", "").replaceFirst("^https?://", "");

    /** One proxied connection, as the clash API lists it. */
    private static final class Tracked {
        final String id = UUID.randomUUID().toString();
        final String host;
        final int port;
        final List<String> chains;
        final AtomicLong upload = new AtomicLong();
        final AtomicLong download = new AtomicLong();
        final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());

        Tracked(String host, int port, List<String> chains) {
            this.host = host;
            this.port = port;
            this.chains = chains;
        }
    }

    public static void main(String[] args) throws Exception {
        // Only the last argument is read as the config path, so any subcommand given before it is
        // run as "run".
        String path = args[args.length - 1];
        Object config = new Json(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).value();
        new CoreStandIn(args[0], asMap(config)).start();
        Thread.currentThread().join();
    }

    CoreStandIn(String kind, Map<String, Object> config) {
        this.xray = kind.contains("xray");
        this.config = config;
        for (Object o : asList(config.get("outbounds"))) {
            Map<String, Object> out = asMap(o);
            outbounds.put(str(out.get("tag")), out);
            if ("selector".equals(out.get("type"))) {
                List<Object> members = asList(out.get("outbounds"));
                Object def = out.get("default");
                selected.put(str(out.get("tag")), def != null ? str(def) : members.isEmpty() ? "" : str(members.get(0)));
            }
        }
    }

    void start() throws IOException {
        for (Object o : asList(config.get("inbounds"))) {
            Map<String, Object> in = asMap(o);
            Object port = in.containsKey("listen_port") ? in.get("listen_port") : in.get("port");
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(str(in.getOrDefault("listen", "127.0.0.1"))),
                    ((Number) port).intValue()));
            String type = str(in.containsKey("type") ? in.get("type") : in.get("protocol"));
            thread(() -> accept(server, type, str(in.get("tag"))));
        }
        Map<String, Object> clash = asMap(asMap(config.get("experimental")).get("clash_api"));
        if (clash.get("external_controller") != null) {
            String[] hostPort = str(clash.get("external_controller")).split(":");
            HttpServer api = HttpServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 16);
            api.createContext("/", exchange -> clashApi(exchange, str(clash.getOrDefault("secret", ""))));
            api.start();
        }
        log("INFO " + (xray ? "xray" : "sing-box") + " started");
    }

    private void accept(ServerSocket server, String type, String inboundTag) {
        while (true) {
            try {
                Socket client = server.accept();
                thread(() -> serve(client, type, inboundTag));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client, String type, String inboundTag) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            int first = in.read();
            String host;
            int port;
            byte[] request = null;
            boolean socks = first == 5 && !"http".equals(type);
            if (socks) {
                in.skip(in.read());
                out.write(new byte[] {5, 0});
                byte[] head = readN(in, 4);
                // Only CONNECT (command 1) is served; any other command, UDP ASSOCIATE included,
                // gets reply 7, whereas sing-box and xray socks inbounds can relay UDP.
                if (head[1] != 1) {
                    out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                    client.close();
                    return;
                }
                if (head[3] == 3) {
                    host = new String(readN(in, in.read()), StandardCharsets.US_ASCII);
                } else {
                    host = InetAddress.getByAddress(readN(in, head[3] == 4 ? 16 : 4)).getHostAddress();
                }
                byte[] p = readN(in, 2);
                port = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
            } else {
                String head = (char) first + readHead(in);
                String[] line = head.substring(0, head.indexOf('\r')).split(" ");
                if ("CONNECT".equals(line[0])) {
                    host = line[1].substring(0, line[1].lastIndexOf(':'));
                    port = Integer.parseInt(line[1].substring(line[1].lastIndexOf(':') + 1));
                } else {
                    String rest = line[1].replaceFirst("^http://", "");
                    int slash = rest.indexOf('/') < 0 ? rest.length() : rest.indexOf('/');
                    String authority = rest.substring(0, slash);
                    host = authority.contains(":") ? authority.substring(0, authority.indexOf(':')) : authority;
                    port = authority.contains(":") ? Integer.parseInt(authority.substring(authority.indexOf(':') + 1)) : 80;
                    StringBuilder forwarded = new StringBuilder(line[0] + " " + (slash < rest.length() ? rest.substring(slash) : "/") + " " + line[2] + "\r\n");
                    for (String h : head.substring(head.indexOf("\r\n") + 2).split("\r\n")) {
                        String lower = h.toLowerCase();
                        if (!h.isEmpty() && !lower.startsWith("proxy-") && !lower.startsWith("connection:")) {
                            forwarded.append(h).append("\r\n");
                        }
                    }
                    request = forwarded.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            List<String> chains = route(inboundTag, host);
            String outboundTag = chains.get(0);
            log("INFO inbound/" + type + "[" + inboundTag + "]: inbound connection to " + host + ":" + port);
            if ("block".equals(str(outbounds.getOrDefault(outboundTag, Collections.emptyMap()).get("type")))) {
                log("INFO outbound/block[" + outboundTag + "]: blocked connection to " + host + ":" + port);
                client.close();
                return;
            }
            Socket upstream = new Socket();
            try {
                upstream.connect(target(host, port), 5000);
            } catch (IOException e) {
                log("ERROR connection: open outbound connection to " + host + ":" + port + " via " + outboundTag + ": " + e.getMessage());
                out.write(socks ? new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0} : "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            log("INFO outbound[" + outboundTag + "]: outbound connection to " + host + ":" + port);
            if (socks) {
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            } else if (request == null) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                upstream.getOutputStream().write(request);
                uploadTotal.addAndGet(request.length);
            }
            Tracked tracked = new Tracked(host, port, chains);
            tracked.sockets.add(client);
            tracked.sockets.add(upstream);
            connections.put(tracked.id, tracked);
            Thread up = thread(() -> pipe(in, upstream, tracked.upload, uploadTotal));
            pipe(upstream.getInputStream(), client, tracked.download, downloadTotal);
            up.join(2000);
            close(tracked);
        } catch (Exception e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The outbound a connection takes, then each selector it went through: clash's "chains". */
    private List<String> route(String inboundTag, String host) {
        String target = null;
        Map<String, Object> route = asMap(config.get(xray ? "routing" : "route"));
        for (Object o : asList(route.get("rules"))) {
            Map<String, Object> rule = asMap(o);
            List<Object> inbounds = asList(rule.containsKey("inbound") ? rule.get("inbound") : rule.get("inboundTag"));
            List<Object> suffixes = asList(rule.get("domain_suffix"));
            // Only the inbound and domain_suffix fields of a rule are checked; a rule with an
            // inbound and other matchers, such as ip_cidr, matches on the inbound alone, and one
            // with neither field never matches. sing-box and xray check every field of a rule.
            boolean matches = (inbounds.isEmpty() || inbounds.contains(inboundTag)) && !(inbounds.isEmpty() && suffixes.isEmpty());
            if (matches && !suffixes.isEmpty()) {
                matches = false;
                for (Object s : suffixes) {
                    matches |= host.equalsIgnoreCase(str(s)) || host.toLowerCase().endsWith("." + str(s).toLowerCase());
                }
            }
            if (matches) {
                target = str(rule.containsKey("outbound") ? rule.get("outbound") : rule.get("outboundTag"));
                break;
            }
        }
        if (target == null) {
            target = route.get("final") != null ? str(route.get("final")) : outbounds.isEmpty() ? "direct" : outbounds.keySet().iterator().next();
        }
        List<String> chains = new ArrayList<>();
        for (int depth = 0; selected.containsKey(target) && depth < 8; depth++) {
            chains.add(0, target);
            target = selected.get(target);
        }
        chains.add(0, target);
        return chains;
    }

    private InetSocketAddress target(String host, int port) {
        boolean loopback = host.equals("localhost") || host.startsWith("127.") || host.equals("::1");
        if (!backend.isEmpty() && !loopback) {
            int colon = backend.lastIndexOf(':');
            return new InetSocketAddress(backend.substring(0, colon), Integer.parseInt(backend.substring(colon + 1)));
        }
        return new InetSocketAddress(host, port);
    }

    private void clashApi(HttpExchange exchange, String secret) throws IOException {
        String path = java.net.URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8");
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 404;
        String answer = "";
        if (!secret.isEmpty() && !("Bearer " + secret).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "{\"message\":\"Unauthorized\"}";
        } else if (path.equals("/proxies") && method.equals("GET")) {
            Map<String, Object> all = new LinkedHashMap<>();
            for (String tag : outbounds.keySet()) {
                all.put(tag, proxy(tag));
            }
            status = 200;
            answer = Json.write(Collections.singletonMap("proxies", all));
        } else if (path.startsWith("/proxies/") && outbounds.containsKey(path.substring(9))) {
            String group = path.substring(9);
            if (method.equals("GET")) {
                status = 200;
                answer = Json.write(proxy(group));
            } else if (method.equals("PUT")) {
                String name = str(asMap(new Json(body).value()).get("name"));
                boolean member = selected.containsKey(group) && asList(outbounds.get(group).get("outbounds")).contains(name);
                if (member) {
                    selected.put(group, name);
                    log("INFO clash-api: " + group + " -> " + name);
                }
                status = member ? 204 : 400;
            }
        } else if (path.equals("/connections") && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Tracked t : connections.values()) {
                Map<String, Object> meta = new LinkedHashMap<>();
                meta.put("network", "tcp");
                meta.put("destinationIP", t.host.matches("[0-9.]+") ? t.host : "");
                meta.put("destinationPort", String.valueOf(t.port));
                meta.put("host", t.host.matches("[0-9.]+") ? "" : t.host);
                meta.put("processPath", "");
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("id", t.id);
                c.put("metadata", meta);
                c.put("chains", t.chains);
                c.put("upload", t.upload.get());
                c.put("download", t.download.get());
                list.add(c);
            }
            Map<String, Object> snapshot = new LinkedHashMap<>();
            snapshot.put("downloadTotal", downloadTotal.get());
            snapshot.put("uploadTotal", uploadTotal.get());
            snapshot.put("connections", list);
            status = 200;
            answer = Json.write(snapshot);
        } else if (path.startsWith("/connections") && method.equals("DELETE")) {
            for (Tracked t : new ArrayList<>(connections.values())) {
                if (path.equals("/connections") || path.equals("/connections/" + t.id)) {
                    close(t);
                }
            }
            status = 204;
        } else if (path.equals("/cache/dns/flush") && method.equals("POST")) {
            status = 204;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private Map<String, Object> proxy(String tag) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("name", tag);
        boolean selector = selected.containsKey(tag);
        p.put("type", selector ? "Selector" : str(outbounds.get(tag).get("type")));
        if (selector) {
            p.put("now", selected.get(tag));
            p.put("all", asList(outbounds.get(tag).get("outbounds")));
        }
        return p;
    }

    private void close(Tracked t) {
        connections.remove(t.id);
        synchronized (t.sockets) {
            for (Socket s : t.sockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void pipe(InputStream in, Socket to, AtomicLong counter, AtomicLong total) {
        byte[] buf = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                counter.addAndGet(n);
                total.addAndGet(n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            head.write(b);
            if (head.size() >= 4 && head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString("ISO-8859-1");
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("closed");
            }
            off += r;
        }
        return b;
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static Thread thread(Runnable body) {
        Thread t = new Thread(body);
        t.setDaemon(true);
        t.start();
        return t;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : o == null ? Collections.emptyList() : Collections.singletonList(o);
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** A small JSON reader and writer: objects, arrays, strings, numbers, booleans and null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                for (skip(); s.charAt(i) != '}'; skip()) {
                    String k = (String) value();
                    skip();
                    i++;
                    m.put(k, value());
                    skip();
                    if (s.charAt(i) == ',') {
                        i++;
                    }
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                for (skip(); s.charAt(i) != ']'; skip()) {
                    l.add(value());
                    skip();
                    if (s.charAt(i) == ',') {
                        i++;
                    }
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else {
                            ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                        }
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            if (word.equals("null")) {
                return null;
            }
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        static String write(Object o) {
            if (o instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(b.length() > 1 ? "," : "").append(write(str(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object v : (List<?>) o) {
                    b.append(b.length() > 1 ? "," : "").append(write(v));
                }
                return b.append(']').toString();
            }
            if (o instanceof String) {
                return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            return String.valueOf(o);
        }
    }
}
