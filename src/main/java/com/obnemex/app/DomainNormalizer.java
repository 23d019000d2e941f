package com.obnemex.app;

import java.util.Locale;

import kotlin.text.Regex;

/**
 * Turns what a user or a config writes for a site (a host, a URL, "*.host") into the bare lower-case
 * host name that routing rules match, or null when it is no valid host name.
 */
public final class DomainNormalizer {
    /** Splits free text into entries at commas, semicolons and whitespace (newlines included). */
    public static final Regex separatorRegex = new Regex("[\\s,;]+");

    private static final Regex hostRegex = new Regex("^(?=.{1,253}$)([a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");

    private DomainNormalizer() {
    }

    public static String normalizeDomain(String raw) {
        String host = raw.trim().toLowerCase(Locale.ROOT);
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        // Path, query, fragment, credentials and port are not part of the host.
        for (char stop : new char[]{'/', '?', '#'}) {
            int at = host.indexOf(stop);
            if (at >= 0) {
                host = host.substring(0, at);
            }
        }
        host = host.substring(host.lastIndexOf('@') + 1);
        int port = host.indexOf(':');
        if (port >= 0) {
            host = host.substring(0, port);
        }
        while (host.startsWith("*.") || host.startsWith(".")) {
            host = host.substring(host.charAt(0) == '*' ? 2 : 1);
        }
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return hostRegex.matches(host) ? host : null;
    }
}
