package com.obnemex.app

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException

suspend fun HealthProbe(owner: ChannelManager): Boolean {
    val tag = owner.activeTag
    // A blank active tag or no transport with that tag yields false without any network call.
    if (tag.isBlank()) return false
    val transport = owner.transports.find { it.tag == tag } ?: return false
    var conn: HttpURLConnection? = null
    try {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", transport.localHttpPort))
        conn = URL("http://probe.internal/probe/health").openConnection(proxy) as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5500
        conn.useCaches = false
        conn.setRequestProperty("Connection", "close")
        return conn.responseCode == 200
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Timeouts, refused connections and other I/O errors count as unhealthy rather than
        // propagating.
        return false
    } finally {
        conn?.let {
            try { it.disconnect() } catch (_: Throwable) {}
        }
    }
}
