package com.obnemex.app

import android.util.Log
import app.util.BackendAddress
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Диагностика серверов: скорость загрузки через прокси, HTTP-проверки, TCP-пинг, логи процессов.
 */
object ProbeUtils {

    private const val TAG = "AVPN_DIAG"
    /**
     * appendLog drops the oldest line once a queue holds this many, so the initial capacity of 60
     * below is never exceeded.
     */
    private const val MAX_LOG_LINES = 50
    private const val LOG_LINE_MAX = 240
    /**
     * Mutated only inside appendLog, under the object's lock; readers should go through getLogs,
     * which copies under the same lock.
     */
    val singboxLogs = ArrayDeque<String>(60)
    val xrayLogs = ArrayDeque<String>(60)

    val busy = AtomicBoolean(false)

    /** Текущий выбранный выход Mihomo для группы [group]. */
    fun getMihomoActiveProxy(group: String): String {
        // Asks the local controller on port 19090 for the group, authenticated with the bearer
        // secret from ConfigGenerator. It returns the "now" field of the JSON reply. A non-200
        // status, a missing field or any Throwable all yield "?".
        return try {
            val conn = (URL(
                "http://127.0.0.1:19090/proxies/$group",
            ).openConnection() as HttpURLConnection).apply {
                connectTimeout = 1000
                readTimeout = 1500
                setRequestProperty("Authorization", "Bearer ${ConfigGenerator.clashSecret}")
            }
            try {
                if (conn.responseCode == 200) {
                    conn.inputStream.bufferedReader().use { it.readText() }
                        .let { JSONObject(it).optString("now", "?") }
                } else {
                    "?"
                }
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            "?"
        }
    }

    fun utcTimestamp(): String {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
        // fixed UTC zone makes the trailing 'Z' literal correct.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return fmt.format(Date())
    }

    fun postReport(
        url: String,
        body: String,
        mixedPort: Int?,
        label: String,
    ): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            // A null mixedPort sends the report directly. Otherwise it goes through the local HTTP
            // proxy on that port.
            val proxy = mixedPort?.let {
                Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", it))
            }
            conn = if (proxy != null) {
                URL(BackendAddress.url(url)).openConnection(proxy) as HttpURLConnection
            } else {
                URL(BackendAddress.url(url)).openConnection() as HttpURLConnection
            }
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 4500
                readTimeout = 5500
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (label.isNotBlank()) {
                    setRequestProperty("X-Device-Label", label)
                }
                setRequestProperty("X-Diag-Token", "YOUR_DIAG_TOKEN")
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body) }
            }
            // Only 200 counts as delivered; other 2xx codes and any Exception return false.
            conn.responseCode == 200
        } catch (_: Exception) {
            false
        } finally {
            // disconnect is guarded so a failure there cannot replace the result already chosen in
            // try or catch.
            try {
                conn?.disconnect()
            } catch (_: Throwable) {
            }
        }
    }

    @JvmStatic
    fun measureDownload(proxy: Proxy?): JSONObject {
        val out = JSONObject().put("url", "https://i.ytimg.com/vi/jNQXAC9IVRw/hqdefault.jpg")
        // Запрашиваем и читаем не больше 128 КиБ
        val rangeEnd = (131_072L - 1).coerceAtLeast(0L)
        val t0 = System.nanoTime()
        var total = 0L
        try {
            val conn = (URL(BackendAddress.url("https://i.ytimg.com/vi/jNQXAC9IVRw/hqdefault.jpg")).openConnection(proxy) as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5_000
                readTimeout = 8_000
                useCaches = false
                setRequestProperty("Range", "bytes=0-$rangeEnd")
                setRequestProperty("Connection", "close")
            }
            val code = conn.responseCode
            // This time includes connect and the wait for headers, not just the first body byte.
            val ttfbMs = (System.nanoTime() - t0) / 1_000_000
            if (code !in 200..299 && code != 206) {
                conn.disconnect()
                return out.put("ok", false).put("code", code).put("ttfb_ms", ttfbMs).put("bytes_read", 0)
            }
            val tRead = System.nanoTime()
            val buf = ByteArray(16_384)
            conn.inputStream.use { ins ->
                while (total < 131_072L) {
                    val n = ins.read(buf)
                    if (n <= 0) break
                    total += n
                }
            }
            conn.disconnect()
            val sec = (System.nanoTime() - tRead) / 1e9
            // Throughput covers only the body read. For example, 131072 bytes in 0.5 s gives
            // 1.048576 Mbit / 0.5 = 2.097, rounded to 2.1. The 0.001 s floor prevents division by
            // zero on instant reads.
            val mbps = (total * 8.0 / 1_000_000.0) / sec.coerceAtLeast(0.001)
            return out.put("ok", total > 0).put("code", code).put("ttfb_ms", ttfbMs).put("bytes_read", total)
                .put("mbps", Math.round(mbps * 10) / 10.0)
        } catch (e: Exception) {
            // bytes_read keeps whatever was counted before the failure. ms is the total elapsed
            // time.
            return out.put("ok", false).put("bytes_read", total)
                .put("ms", (System.nanoTime() - t0) / 1_000_000)
                .put("error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    fun measureUrlDownload(urlStr: String): JSONObject {
        val out = JSONObject().put("url", urlStr)
        val t0 = System.nanoTime()
        var total = 0L
        try {
            // No Proxy argument is passed, so this uses the default connection routing and not the
            // local mixed port.
            val conn = (URL(BackendAddress.url(urlStr)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000
                readTimeout = 8_000
                useCaches = false
                setRequestProperty("Connection", "close")
            }
            val code = conn.responseCode
            val ttfbMs = (System.nanoTime() - t0) / 1_000_000
            // Only 200 is accepted, so a 206 or any other 2xx is reported as failure with error
            // "HTTP <code>".
            if (code != 200) {
                conn.disconnect()
                return out.put("ok", false).put("http_code", code).put("ttfb_ms", ttfbMs)
                    .put("bytes_read", 0).put("error", "HTTP $code")
            }
            val tRead = System.nanoTime()
            val buf = ByteArray(16_384)
            // The whole body is read with no size cap, so the run time grows with the resource
            // size up to the read timeout per read.
            conn.inputStream.use { ins ->
                while (true) {
                    val n = ins.read(buf)
                    if (n <= 0) break
                    total += n
                }
            }
            conn.disconnect()
            val sec = (System.nanoTime() - tRead) / 1e9
            val mbps = (total * 8.0 / 1_000_000.0) / sec.coerceAtLeast(0.001)
            return out.put("ok", code == 200).put("ttfb_ms", ttfbMs).put("bytes_read", total)
                .put("mbps", Math.round(mbps * 10) / 10.0)
        } catch (e: Exception) {
            return out.put("ok", false).put("bytes_read", total)
                .put("ms", (System.nanoTime() - t0) / 1_000_000)
                .put("error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    fun checkHttpViaProxy(mixedPort: Int, urlStr: String): JSONObject {
        val out = JSONObject()
        val t0 = System.nanoTime()
        return try {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", mixedPort))
            val conn = (URL(BackendAddress.url(urlStr)).openConnection(proxy) as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6_000
                readTimeout = 6_000
                // With redirects not followed, a 3xx response counts as success through the
                // 200..399 range. Only the status line is read, and the body is never consumed.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Connection", "close")
            }
            val code = conn.responseCode
            conn.disconnect()
            out.put("ok", code in 200..399)
                .put("code", code)
                .put("ms", (System.nanoTime() - t0) / 1_000_000)
        } catch (e: Exception) {
            // The exception message is cut to 80 characters. A null message becomes "err".
            out.put("ok", false).put("ms", (System.nanoTime() - t0) / 1_000_000)
                .put("error", e.message?.take(80) ?: "err")
        }
    }

    fun checkExternalIp(mixedPort: Int): JSONObject {
        val out = JSONObject()
        val t0 = System.nanoTime()
        return try {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", mixedPort))
            val conn = (URL(BackendAddress.url("https://api.ipify.org")).openConnection(proxy) as HttpURLConnection).apply {
                connectTimeout = 6_000
                readTimeout = 6_000
                useCaches = false
                setRequestProperty("Connection", "close")
            }
            val code = conn.responseCode
            val body = if (code in 200..299) {
                // The reply is expected to be the plain-text external IP as seen through the
                // proxy. It is trimmed and capped at 64 characters, and stays empty on non-2xx
                // responses.
                conn.inputStream.bufferedReader().readText().trim().take(64)
            } else {
                ""
            }
            conn.disconnect()
            out.put("ok", code in 200..299)
                .put("code", code)
                .put("ms", (System.nanoTime() - t0) / 1_000_000)
                .put("body", body)
        } catch (e: Exception) {
            out.put("ok", false).put("ms", (System.nanoTime() - t0) / 1_000_000)
                .put("error", e.message?.take(80) ?: "err")
        }
    }

    @JvmStatic
    fun fetchPageStatus(urlStr: String, proxy: Proxy?): JSONObject {
        val t0 = System.nanoTime()
        return try {
            val conn = (URL(BackendAddress.url(urlStr)).openConnection(proxy) as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5_500
                readTimeout = 7_000
                // Redirects are followed here, unlike checkHttpViaProxy, so conn.url below
                // reflects the final location after redirects.
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14; vivo V2419A) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36",
                )
                setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9,en;q=0.8")
                setRequestProperty("Connection", "close")
            }
            val code = conn.responseCode
            val ms = (System.nanoTime() - t0) / 1_000_000
            val finalUrl = try {
                conn.url.toString()
            } catch (_: Throwable) {
                urlStr
            }
            val stream = try {
                // Codes of 400 and above expose their body only through errorStream, which may be
                // null. A throw while opening either stream also leaves no body.
                if (code < 400) conn.inputStream else conn.errorStream
            } catch (_: Throwable) {
                null
            }
            // At most 2048 bytes are read into buf; n ends as the count actually filled.
            val cap = 2048
            val buf = ByteArray(cap)
            var n = 0
            if (stream != null) {
                stream.use { s ->
                    while (n < cap) {
                        val r = s.read(buf, n, cap - n)
                        if (r <= 0) break
                        n += r
                    }
                }
            }
            conn.disconnect()
            val text = String(buf, 0, n, Charsets.UTF_8)
            // Case-insensitive captcha detection looks at the final URL and at the first 2048
            // bytes of text only. A marker later in the page is missed.
            val captcha = finalUrl.contains("captcha", true) ||
                finalUrl.contains("showcaptcha", true) ||
                text.contains("smartcaptcha", true) ||
                text.contains("Вы не робот", true)
            JSONObject()
                .put("ok", code in 200..399)
                .put("code", code)
                .put("ms", ms)
                .put("bytes", n)
                .put("final_url", finalUrl.take(100))
                .put("captcha", captcha)
                .also { o ->
                    if (urlStr.contains("ipify.org")) {
                        // The body is echoed only for the IP-echo URL, where it is the external
                        // address.
                        o.put("body", text.trim().take(64))
                    }
                }
        } catch (e: Exception) {
            JSONObject().put("ok", false)
                .put("ms", (System.nanoTime() - t0) / 1_000_000)
                .put("error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    @Synchronized
    fun appendLog(source: String, line: String) {
        // Any source other than "xray" goes to the singbox queue.
        val q = if (source == "xray") xrayLogs else singboxLogs
        if (q.size >= MAX_LOG_LINES) q.removeFirst()
        val short = line.take(LOG_LINE_MAX)
        q.addLast(short)
        try {
            // Any Throwable from logging is swallowed, so the line stays buffered even when
            // logging fails.
            Log.i(TAG, "[$source] $short")
        } catch (_: Throwable) {
        }
    }

    fun getLogs(source: String): List<String> {
        // Same monitor as the @Synchronized appendLog, so the copy never sees a half-applied trim
        // and append.
        synchronized(this) {
            return (if (source == "xray") xrayLogs else singboxLogs).toList()
        }
    }

    fun probeEndpoint(tag: String, title: String, mixedPort: Int, path: String, connectMs: Int, readMs: Int): JSONObject {
        val out = JSONObject()
            .put("tag", tag)
            .put("title", title)
        val t0 = System.nanoTime()
        var total = 0L
        try {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", mixedPort))
            // The path is appended to a fixed host reached only through the local proxy, so the
            // proxy process decides how that host is served. path should start with "/".
            val url = URL(BackendAddress.url("http://probe.internal$path"))
            val conn = (url.openConnection(proxy) as HttpURLConnection).apply {
                // Timeouts come from the caller, so each endpoint can set its own limits.
                connectTimeout = connectMs
                readTimeout = readMs
                useCaches = false
                setRequestProperty("Connection", "close")
            }
            val code = conn.responseCode
            val ttfbMs = (System.nanoTime() - t0) / 1_000_000
            if (code != 200) {
                conn.disconnect()
                return out.put("ok", false).put("http_code", code).put("ttfb_ms", ttfbMs)
                    .put("bytes_read", 0).put("error", "HTTP $code")
            }
            val tRead = System.nanoTime()
            val buf = ByteArray(16_384)
            conn.inputStream.use { ins ->
                while (true) {
                    val n = ins.read(buf)
                    if (n <= 0) break
                    total += n
                }
            }
            conn.disconnect()
            val sec = (System.nanoTime() - tRead) / 1e9
            val mbps = (total * 8.0 / 1_000_000.0) / sec.coerceAtLeast(0.001)
            // code is always 200 at this point, so "ok" is true whenever the body read finished
            // without an exception.
            return out.put("ok", code == 200)
                .put("http_code", code)
                .put("ttfb_ms", ttfbMs)
                .put("bytes_read", total)
                .put("mbps", Math.round(mbps * 10) / 10.0)
        } catch (e: Exception) {
            return out.put("ok", false).put("bytes_read", total)
                .put("ms", (System.nanoTime() - t0) / 1_000_000)
                .put("error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    @Synchronized
    fun getStatusJson(): String {
        // The state is read once, so all status fields come from one consistent snapshot.
        val snap = AppStateHolder.sharedState.value
        val obj = JSONObject().apply {
            put("connected", snap.connected)
            put("connecting", snap.connecting)
            put("active_tag", snap.activeTag)
            put("active_name", snap.activeName)
            put("active_mbps", snap.activeMbps)
            put("active_ping_ms", snap.activePingMs)
            put("network", snap.networkEnv.groupKey())
            // getLogs re-enters the monitor this method already holds, which is allowed because
            // JVM locks are reentrant.
            put("singbox_logs", JSONArray(getLogs("singbox")))
            put("xray_logs", JSONArray(getLogs("xray")))
        }
        return obj.toString()
    }

    @JvmStatic
    fun tcpPing(targetPort: Int, targetHost: String): JSONObject {
        val out = JSONObject()
        val t0 = System.nanoTime()
        try {
            // Only the TCP connect to targetHost on targetPort is timed, with a 3 s limit. The
            // socket is closed immediately afterwards.
            Socket().use { socket ->
                socket.connect(BackendAddress.socket(targetHost, targetPort), 3_000)
            }
            out.put("ok", true).put("ms", (System.nanoTime() - t0) / 1_000_000)
        } catch (e: Exception) {
            // On failure, ms is the time until the error, so a connect timeout reports about 3000
            // ms.
            out.put("ok", false).put("ms", (System.nanoTime() - t0) / 1_000_000)
                .put("error", "${e.javaClass.simpleName}: ${e.message}")
        }
        return out
    }

}
