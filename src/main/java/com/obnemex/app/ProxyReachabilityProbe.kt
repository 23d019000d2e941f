/*
 * Sends one GET through the given proxy and turns the outcome into a code: the HTTP status decides
 * success, and an exception's message decides 2 or 0.
 */
package com.obnemex.app

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.Locale

// Returns 1 when reachable (2xx/3xx), 2 on connection reset/EOF, 0 otherwise
class ProxyReachabilityProbe(private val url: String, private val proxy: Proxy) {
    suspend operator fun invoke(): Int {
        var conn: HttpURLConnection? = null
        return try {
            val c = URL(url).openConnection(proxy) as HttpURLConnection
            c.requestMethod = "GET"
            c.connectTimeout = 900
            c.readTimeout = 1100
            c.instanceFollowRedirects = false
            c.useCaches = false
            // Limits the request to 4096 bytes, the buffer size read below.
            c.setRequestProperty("Range", "bytes=0-4095")
            c.setRequestProperty("Connection", "close")
            conn = c
            val status = c.responseCode
            // Read errors on the body do not affect the result
            runCatching {
                c.inputStream?.use { stream ->
                    val buffer = ByteArray(4096)
                    stream.read(buffer)
                }
            }
            // Redirects are not followed, so 302 gives 1 while 404 gives 0.
            if (status in 200..399) 1 else 0
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown because CancellationException is an Exception and would otherwise become 0.
            throw e
        } catch (e: Exception) {
            // A null message becomes empty, matches neither word and gives 0.
            val msg = (e.message ?: "").lowercase(Locale.US)
            if (msg.contains("reset") || msg.contains("eof")) 2 else 0
        } finally {
            runCatching { conn?.disconnect() }
        }
    }
}
