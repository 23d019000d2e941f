/*
 * Acts as a three-argument function whose mode picks the probe: 0 sends an HTTP POST, any other
 * value tries a TCP connect. Arguments are reinterpreted per mode: in mode 0 the second is the
 * JSON body and the third an optional local proxy port; otherwise they are an Int port and Int
 * timeout. The casts in invoke run outside any try, so wrong types throw to the caller, while
 * failures inside either probe become false.
 */
package com.obnemex.app

import app.util.BackendAddress
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket

class ReachabilityProbe(private val mode: Int) : Function3<String, Any?, Int?, Boolean> {

    override fun invoke(host: String, port: Any?, timeoutMs: Int?): Boolean = when (mode) {
        0 -> httpPost(host, port as String, timeoutMs)
        else -> tcpPing(host, port as Int, timeoutMs as Int)
    }

    internal fun httpPost(targetUrl: String, bodyJson: String, localPort: Int?): Boolean {
        var ok = false
        var conn: HttpURLConnection? = null
        try {
            val url = java.net.URL(BackendAddress.url(targetUrl))
            conn = if (localPort != null) {
                val proxy = java.net.Proxy(java.net.Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", localPort))
                (url.openConnection(proxy)) as HttpURLConnection
            } else {
                url.openConnection() as HttpURLConnection
            }
            conn.requestMethod = "POST"
            // Timeouts are fixed here and ignore any caller timeout.
            conn.connectTimeout = 3500
            conn.readTimeout = 4500
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("X-Diag-Token", "YOUR_DIAG_TOKEN")
            conn.outputStream.use { it.write(bodyJson.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Only 2xx counts as reachable; redirects and errors give false.
            ok = code in 200..299
        } catch (e: Exception) {
            ok = false
        } finally {
            // Wrapped so a disconnect failure cannot replace the result.
            runCatching { conn?.disconnect() }
        }
        return ok
    }

    internal fun tcpPing(host: String, port: Int, timeoutMs: Int): Boolean {
        val socket = try {
            Socket()
        } catch (e: Exception) {
            return false
        }
        return try {
            // use closes the socket on success and failure; a timeoutMs of 0 means no connect
            // timeout.
            socket.use { it.connect(BackendAddress.socket(host, port), timeoutMs) }
            true
        } catch (e: Exception) {
            false
        }
    }
}
