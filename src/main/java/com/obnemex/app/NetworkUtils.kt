/*
 * Provides shared network helpers: it reads the app's version, hashes files with SHA-256 behind a
 * single-entry cache, labels mirror URLs, and performs HTTP GETs either directly or through a
 * local HTTP proxy on 127.0.0.1. downloadFile and fetchText both get their connection from
 * openConnection, which passes the URL through BackendAddress.url and applies timeouts that
 * clampTimeout has already capped for one host. The hash cache is a volatile field that is read
 * and replaced without locking, so concurrent callers may each compute the same hash, and
 * hashComputeCount counts those computations.
 */
package com.obnemex.app

import android.content.Context
import app.util.BackendAddress
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger

object NetworkUtils {
    @JvmField
    val serverUrls = listOf(
        "https://203-0-113-10.mirror.example:8443",
        "https://vpn.203-0-113-11.mirror.example",
        "https://vpn.203-0-113-12.mirror.example",
        "https://203-0-113-13.mirror.example",
    )

    @JvmField
    val proxyPorts = listOf(11842, 11840, 11843, 11834, 11838, 11836, 11830, 11831, 11818, 11817, 11819, 11820, 11829, 11816, 11808, 11803, 11802, 11813, 11811, 11804, 11801, 11807)

    /**
     * Holds only the most recent file's hash, and a lookup for a different path, version code or
     * modification time replaces it.
     */
    @Volatile var hashCache: ApkHashCacheEntry? = null
    val hashComputeCount = AtomicInteger(0)

    @JvmStatic
    fun getVersionCode(context: Context): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }

    @JvmStatic
    fun getVersionName(context: Context): String {
        // versionName can be null, so "1.0.0" is used in that case.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
    }

    @JvmStatic
    fun cachedFileHash(file: File, versionCode: Long): String {
        // A missing path or a directory returns an empty string without reading or updating the
        // cache.
        if (!file.isFile) return ""
        val path = file.absolutePath
        val modified = file.lastModified()
        hashCache?.let {
            // All three keys must match, so rewriting the file in place (a new lastModified) or an
            // app update forces a rehash.
            if (it.path == path && it.versionCode == versionCode && it.lastModified == modified) {
                return it.sha256
            }
        }
        val sha = computeSha256(file)
        hashComputeCount.incrementAndGet()
        // Two threads racing past the cache check can both compute the hash, and the later write
        // wins.
        hashCache = ApkHashCacheEntry(path, versionCode, modified, sha)
        return sha
    }

    @JvmStatic
    fun computeSha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(65536)
            var read: Int
            // read returns -1 at end of stream, and the loop also stops on a zero-byte read.
            while (input.read(buf).also { read = it } > 0) md.update(buf, 0, read)
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string for SHA-256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun hostLabel(url: String): String {
        return when {
            // Checks run in order and the first substring match wins, and URLs that match none get
            // the last label.
            url.contains("203-0-113-11") -> "HEL1"
            url.contains("203-0-113-12") -> "HEL2"
            url.contains("203-0-113-13") -> "YC"
            url.contains("203-0-113-10") -> "PRG"
            url.contains("probe.internal") -> "Туннель"
            else -> "Зеркало"
        }
    }

    // Caps timeouts for the slow fallback host
    fun clampTimeout(ms: Int, urlStr: String): Int =
        if (urlStr.contains("203-0-113-20.mirror.example", true)) ms.coerceAtMost(3000) else ms

    // Downloads into a temporary file and moves it into place once any data was written
    @JvmStatic
    fun downloadFile(
        urlStr: String,
        proxyPort: Int?,
        outFile: File,
        totalHint: Long,
        onPercent: (Int) -> Unit,
        onProgress: ((OtaProgress) -> Unit)?,
    ): Boolean {
        val tmp = File(outFile.parentFile, "${outFile.name}.tmp")
        var conn: HttpURLConnection? = null
        return try {
            // The connect timeout is 6000 ms, capped to 3000 for the fallback host, and that host
            // also gets a 15000 ms read timeout instead of 30000.
            conn = openConnection(urlStr, proxyPort, clampTimeout(6000, urlStr), if (urlStr.contains("203-0-113-20.mirror.example", true)) 15000 else 30000)
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return false

            var total = totalHint
            val contentLength = conn.contentLengthLong
            // A positive Content-Length overrides totalHint, and if both are zero or less no
            // progress callbacks fire at all.
            if (contentLength > 0) total = contentLength
            val mirror = hostLabel(urlStr)
            val startedAt = System.currentTimeMillis()
            val written = conn.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(32 * 1024)
                    var read: Int
                    var downloaded = 0L
                    var lastPct = -1
                    var lastTs = startedAt
                    while (input.read(buf).also { read = it } > 0) {
                        out.write(buf, 0, read)
                        downloaded += read
                        val now = System.currentTimeMillis()
                        if (total > 0) {
                            // For example, 5,000,000 of 20,000,000 bytes gives 25, and coerceIn
                            // holds it at 100 if the body runs longer than announced.
                            val pct = (100 * downloaded / total).toInt().coerceIn(0, 100)
                            val tickPct = pct != lastPct
                            val tickTime = now - lastTs >= 350
                            // Callbacks run when the percentage changes or at least 350 ms have
                            // passed, with onPercent only on a change and onProgress in either
                            // case.
                            if (tickPct || tickTime) {
                                val elapsed = (now - startedAt).coerceAtLeast(1)
                                val mb = downloaded / (1024.0 * 1024.0)
                                // This is the average speed since the start in MB/s, and elapsed
                                // is at least 1 ms so it never divides by zero; 10 MB in 4000 ms
                                // gives 2.5.
                                val mbps = mb / (elapsed / 1000.0)
                                if (tickPct) {
                                    lastPct = pct
                                    onPercent(pct)
                                }
                                onProgress?.invoke(OtaProgress(pct, mbps, mirror))
                                lastTs = now
                            }
                        }
                    }
                    downloaded
                }
            }
            // An empty body counts as failure and leaves outFile untouched.
            if (written <= 0) {
                tmp.delete()
                return false
            }
            if (outFile.exists()) outFile.delete()
            // If renameTo fails, for instance across file systems, copying and then deleting
            // completes the move.
            if (!tmp.renameTo(outFile)) {
                tmp.copyTo(outFile)
                tmp.delete()
            }
            true
        } catch (_: Exception) {
            // Any exception, including an I/O error mid-stream, discards the partial temp file.
            runCatching { tmp.delete() }
            false
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    @JvmStatic
    fun fetchText(urlStr: String, proxyPort: Int?, timeoutMs: Int): String? {
        var conn: HttpURLConnection? = null
        return try {
            // The read timeout is one second longer than the connect timeout, and both are capped
            // for the fallback host.
            conn = openConnection(urlStr, proxyPort, clampTimeout(timeoutMs, urlStr), clampTimeout(timeoutMs + 1000, urlStr))
            // A non-200 response and an exception both yield null, so callers cannot tell them
            // apart.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    fun openConnection(urlStr: String, proxyPort: Int?, connectTimeout: Int, readTimeout: Int): HttpURLConnection {
        val url = URL(BackendAddress.url(urlStr))
        val conn = if (proxyPort != null) {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxyPort))
            url.openConnection(proxy) as HttpURLConnection
        } else {
            url.openConnection() as HttpURLConnection
        }
        conn.connectTimeout = connectTimeout
        conn.readTimeout = readTimeout
        // Response caching is off so each request reaches the network.
        conn.useCaches = false
        return conn
    }
}
