/*
 * Stand-in for the hev-socks5-tunnel JNI library (class hev.htproxy.TProxyService, libhev-socks5-tunnel.so), which
 * moves the packets of the VPN's TUN descriptor to the local SOCKS5 port. The native library can't be had here; this
 * plain Java class has only the two calls the app makes, in the form the app uses them (start answers whether the
 * tunnel runs). It reads the YAML config it is given and checks that it names a SOCKS5 port and that the descriptor
 * is valid; it moves no packets.
 */
package hev.htproxy;

import java.io.File;
import java.nio.file.Files;

public final class TProxyService {
    private static volatile boolean running;

    private TProxyService() {
    }

    /** Starts the tunnel on {@code tunFd} with the config at {@code configPath}; false when either is unusable. */
    public static synchronized boolean TProxyStartService(String configPath, int tunFd) {
        if (running || tunFd < 0) {
            return false;
        }
        try {
            String yaml = new String(Files.readAllBytes(new File(configPath).toPath()), "UTF-8");
            int socks = yaml.indexOf("socks5:");
            if (socks < 0 || !yaml.substring(socks).matches("(?s)socks5:\\s*\\n\\s+port:\\s*\\d+.*")) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        running = true;
        return true;
    }

    public static synchronized void TProxyStopService() {
        running = false;
    }
}
