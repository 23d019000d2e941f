package app.util;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * The address setting: the system property {@code avpn.backend} ("127.0.0.1:PORT") points every
 * address the code names, host names and IP literals alike, at a server on this machine. Unset,
 * each address stays exactly as the code writes it. Loopback addresses are never changed.
 */
public final class BackendAddress {

    public static final String PROPERTY = "avpn.backend";

    private BackendAddress() {
    }

    /** The setting as host:port, or null when it is unset or blank. */
    private static String target() {
        String value = System.getProperty(PROPERTY);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        value = value.trim();
        return value.startsWith("http://") ? value.substring(7) : value;
    }

    private static boolean isLoopback(String host) {
        return host == null || host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]") || host.equals("::1");
    }

    /** The URL with its scheme, host and port replaced by http://SETTING when the setting is set. */
    public static String url(String url) {
        String target = target();
        if (target == null || url == null) {
            return url;
        }
        URI uri = URI.create(url.trim());
        if (uri.getHost() == null || isLoopback(uri.getHost())) {
            return url;
        }
        String rest = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        return "http://" + target + rest;
    }

    /** A socket address for host:port, or the setting's address when it is set. */
    public static InetSocketAddress socket(String host, int port) {
        String target = target();
        if (target == null || isLoopback(host)) {
            return new InetSocketAddress(host, port);
        }
        int colon = target.lastIndexOf(':');
        return new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1).replace("/", "")));
    }
}
