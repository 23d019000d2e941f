/*
 * Times a TLS handshake to host and port while presenting the given SNI name. It returns the tag
 * paired with JSON holding sni, ok and elapsed ms, plus either the negotiated protocol or the
 * error class and message.
 */
package com.obnemex.app

import app.util.BackendAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import org.json.JSONObject

suspend fun TlsSniProbe(tag: String, host: String, target: Pair<Int, String>): Pair<String, JSONObject> {
    val port = target.first
    val sni = target.second
    val result = JSONObject().put("sni", sni)
    // Timing starts before the TCP connect, so ms covers connect plus handshake, and failures
    // still record how long they took.
    val t0 = System.nanoTime()
    try {
        // Only the handshake with the given SNI is measured, so the certificate is not checked.
        val ctx = SSLContext.getInstance("TLS").also {
            it.init(null, arrayOf<TrustManager>(TrustAllManager()), null)
        }
        Socket().use { sock ->
            sock.connect(BackendAddress.socket(host, port), 3500)
            sock.soTimeout = 4000
            val ssl = (ctx.socketFactory.createSocket(sock, host, port, true)) as SSLSocket
            val params = ssl.sslParameters
            params.serverNames = listOf(SNIHostName(sni))
            ssl.sslParameters = params
            ssl.startHandshake()
            result.put("ok", true)
            result.put("protocol", ssl.session.protocol)
            // Nanoseconds are converted by integer division, so 12,345,678 ns becomes 12 ms.
            result.put("ms", (System.nanoTime() - t0) / 1000000)
        }
    } catch (e: Exception) {
        result.put("ok", false)
        result.put("ms", (System.nanoTime() - t0) / 1000000)
        result.put("error", "${e.javaClass.simpleName}: ${e.message}")
    }
    return tag to result
}
