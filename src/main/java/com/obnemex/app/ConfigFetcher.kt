/*
 * Reads JSON state that the app keeps under the avpn folder in filesDir, namely the cluster
 * status, lease, dynamic profile and routing policy, and turns missing or unparsable files into
 * null or defaults. It decides whether a Wi-Fi network counts as bad for every host family by
 * scoring per-host stats. It checks Ed25519 signatures on bootstrap payloads and on profiles, each
 * over its own pipe-joined message. It reassembles DNS-over-HTTPS TXT answers, which may be split
 * into chunks, into text. It makes GET and POST requests, either directly or through a local HTTP
 * proxy on 127.0.0.1. The two timestamps are shared volatile state.
 */
package com.obnemex.app

import android.content.Context
import android.util.Base64
import app.util.BackendAddress
import app.vpn.util.VpnUtils
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.zip.Inflater

object ConfigFetcher {
    /**
     * Volatile so that a write on one thread is seen on other threads without locking; zero stands
     * for no recorded event.
     */
    @Volatile var lastSuccessMs: Long = 0
    @Volatile var lastFailureMs: Long = 0

    @JvmField
    val ports = listOf(11842,11840,11843,11834,11838,11836,11830,11831,11818,11817,11819,11820,11829,11808,11801,11807,11804,11802,11803,11811,11812,11813,11814,11816)
    /**
     * Each key is a family and each value lists host ids that are looked up in the per-network ISP
     * stats. The burned check loops over every entry, so adding a family adds one more condition
     * that must hold.
     */
    val familyHosts: Map<String, List<String>> = mapOf(
        "prg" to listOf("prg-reality", "prg-hy2", "prg-shadowtls", "prg-anytls", "prg-xhttp", "prg-tuic"),
        "hel1" to listOf("exit-tuic", "exit-hy2", "exit-reality-max", "exit-xray-xhttp", "exit-xhttp-ya", "exit-shadowtls"),
        "hel2" to listOf("hel2-vision", "hel2-tuic", "hel2-hy2"),
        "msk" to listOf("mob-ru-xhttp", "mob-ru-vision", "mob-ru-tuic", "mob-ru-hy2", "mob-ru-shadowtls")
    )
    val dnsEndpoints = listOf("https://1.1.1.1/dns-query", "https://dns.google/resolve", "https://dns.quad9.net:5053/dns-query")

    /**
     * Yields 0 when the profile file is missing, is unreadable, or has no config_version.
     */
    fun getConfigVersion(context: Context): Int = loadDynamicProfile(context)?.optInt("config_version", 0) ?: 0

    /**
     * Works by substring match on the lowercased input, so a full URL matches as well as a bare
     * host. The 203-0-113-10 form matches only together with the sslip.io suffix, while the other
     * hyphenated and dotted forms match anywhere.
     */
    fun isLegacyHost(host: String): Boolean {
        val h = host.lowercase(Locale.US)
        return h.contains("203-0-113-10.sslip.io") ||
            h.contains("203-0-113-11") ||
            h.contains("203-0-113-12") ||
            h.contains("203.0.113.10") ||
            h.contains("203.0.113.11") ||
            h.contains("203.0.113.12")
    }

    /**
     * Case-insensitive substring test on the whole string, so the domain may sit anywhere in the
     * URL.
     */
    fun isTrustedMirrorHost(domainOrUrl: String): Boolean = 
        domainOrUrl.lowercase(Locale.US).contains("config-mirror.example")

    @JvmStatic
    fun getClusterStatusFile(context: Context) = File(context.filesDir, "avpn").apply { mkdirs() }.let { File(it, "cluster_status.json") }

    @JvmStatic
    fun loadClusterStatus(context: Context): JSONObject? {
        val file = getClusterStatusFile(context)
        if (!file.isFile) return null
        return try {
            JSONObject(file.readText())
        } catch (t: Throwable) {
            null
        }
    }

    // True only when, for every family, at least 60% of the reviewed hosts are bad on this Wi-Fi network.
    @JvmStatic
    fun isWifiBurnedForAllFamilies(context: Context, netKey: String): Boolean {
        // Network keys that do not start with the wifi: prefix never count as burned.
        if (!netKey.startsWith("wifi:")) return false
        val statusText = try {
            getClusterStatusFile(context).takeIf { it.isFile }?.readText()
        } catch (_: Throwable) {
            null
        }
        if (statusText == null || statusText.isBlank()) return false
        val parsed = try { JsonParser(0, statusText).parseSerializable() } catch (_: Throwable) { null }
        val status = (parsed as? Map<*, *>)?.let { JsonObject(it) } ?: return false
        val isp = status.optObject("isp_rankings") ?: return false
        // Drops everything after the first comma. For example, wifi:Cafe,aa:bb becomes wifi:Cafe.
        // The exact key is tried first and this short form only as a fallback.
        val shortKey = "wifi:" + netKey.substringAfter("wifi:").substringBefore(",")
        val ispStats = isp.optObject(netKey) ?: isp.optObject(shortKey) ?: return false

        // Returns false as soon as one family fails, so true requires every family to pass.
        for ((_, hosts) in familyHosts) {
            var reviewedCount = 0
            var badCount = 0
            for (hostId in hosts) {
                // Hosts with no stats entry count neither as reviewed nor as bad.
                val stat = ispStats.optObject(hostId) ?: continue
                val burned = stat.optBoolean("burned", false)
                val samples = stat.optInt(0, "samples")
                // A missing or non-numeric ok_rate is treated as 1.0, so such a host is bad only
                // if it is flagged burned.
                val okRate = (stat.values["ok_rate"] as? Number)?.toDouble() ?: 1.0
                // A host is reviewed if it is burned or has at least two samples. It is bad if it
                // is burned or if its ok_rate is below 0.25 with at least two samples.
                if (burned || samples >= 2) {
                    reviewedCount++
                    if (burned || (samples >= 2 && okRate < 0.25)) badCount++
                }
            }
            // Example: 2 bad of 3 reviewed gives 0.667, which passes, while 1 of 2 gives 0.5 and
            // returns false. A family with nothing reviewed also returns false.
            if (!(reviewedCount > 0 && (badCount.toDouble() / reviewedCount.toDouble()) >= 0.6)) return false
        }
        return true
    }

    @JvmStatic
    fun getLeaseFile(context: Context) = File(context.filesDir, "avpn").apply { mkdirs() }.let { File(it, "dynamic_lease.json") }

    fun loadDynamicProfile(context: Context): JSONObject? {
        val file = File(File(context.filesDir, "avpn").apply { mkdirs() }, "dynamic_profile.json")
        if (!file.isFile) return null
        return try {
            JSONObject(file.readText())
        } catch (_: Throwable) {
            null
        }
    }

    @JvmStatic
    fun loadLease(context: Context, cachedTtlMs: Long?): JSONObject? {
        val file = getLeaseFile(context)
        if (!file.isFile) return null
        return try {
            val obj = JSONObject(file.readText())
            val ttlMs = cachedTtlMs ?: (obj.optLong("ttl_sec", 1200).coerceAtLeast(60L) * 1000L)
            val fetchedAt = obj.optLong("_fetched_at_ms", 0L)
            if (fetchedAt > 0 && System.currentTimeMillis() - fetchedAt > ttlMs) null else obj
        } catch (_: Throwable) {
            null
        }
    }

    @JvmStatic
    fun loadRoutingPolicy(context: Context): RoutingPolicy {
        val file = File(File(context.filesDir, "avpn").apply { mkdirs() }, "routing_policy.json")
        if (!file.isFile) return VpnUtils.defaultRoutingPolicy()
        return VpnUtils.parseServerConfig(try { file.readText() } catch (_: Throwable) { null }) ?: VpnUtils.defaultRoutingPolicy()
    }

    fun parseBootstrap(rawJson: String, publicKeyB64: String): BootstrapPayload? {
        val parsed = if (rawJson.isNotBlank()) (try { JsonParser(0, rawJson).parseSerializable() } catch (_: Throwable) { null }) else null
        val obj = (parsed as? Map<*, *>)?.let { JsonObject(it) } ?: return null
        val version = obj.optInt(0, "version")
        // A missing or non-positive version rejects the payload before any signature work.
        if (version <= 0) return null

        // Entries are trimmed and blanks are dropped before the check and before signing, so the
        // signed list is the cleaned list in its original order.
        val mirrors = obj.optArray("mirrors")?.toStringList()?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        // Every mirror must be an https URL on the trusted mirror domain.
        if (mirrors.isEmpty() || mirrors.any { host -> !(host.startsWith("https://", ignoreCase = true) && isTrustedMirrorHost(host)) }) return null

        val sigB64 = obj.optString("signature_ed25519", "").trim()
        if (sigB64.isEmpty()) return null

        val sig = try { java.util.Base64.getDecoder().decode(sigB64) } catch (_: Throwable) { null } ?: return null
        // An Ed25519 signature is always 64 bytes, so any other length is rejected without
        // verifying.
        if (sig.size != 64) return null

        val payload = "avpn-bootstrap|v$version|${mirrors.joinToString(",")}".toByteArray(StandardCharsets.UTF_8)
        val verified = try {
            // The key is expected as base64 X.509 SubjectPublicKeyInfo. A bad key, a bad encoding
            // or a platform without Ed25519 all end as false.
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(java.util.Base64.getDecoder().decode(publicKeyB64.trim())))
            Signature.getInstance("Ed25519").apply { initVerify(key); update(payload) }.verify(sig)
        } catch (_: Exception) { false }

        // On success the caller receives the raw JSON string unchanged, together with the parsed
        // fields.
        return if (verified) BootstrapPayload(version, mirrors, rawJson) else null
    }

    // TXT answers are either "index:total:chunk" parts of a base64 deflate stream or a single JSON/base64 value.
    fun decodeDnsAnswer(rawJson: String): String? {
        // Chunks are keyed by index; a repeated index overwrites the earlier one.
        val sorted = sortedMapOf<Int, String>()
        // Takes the total from the last valid chunk seen; stays at -1 when there are no chunks.
        var total = -1
        val singles = ArrayList<String>()
        val parsed = if (rawJson.isBlank()) null else (try { JsonParser(0, rawJson).parseSerializable() } catch (_: Throwable) { null })
        val answerArr = (parsed as? Map<*, *>)?.let { JsonObject(it) }?.optArray("Answer") ?: return null

        for (answer in answerArr.values) {
            var data = (answer as? JsonObject)?.optString("data", "")?.trim().orEmpty()
            if (data.isEmpty()) continue

            // Removes one surrounding quote and unescapes embedded quotes, because TXT data in DoH
            // JSON answers arrives quoted.
            if (data.startsWith("\"")) data = data.substring(1)
            if (data.endsWith("\"")) data = data.substring(0, data.length - 1)
            data = data.replace("\\\"", "\"")

            // With limit 3 the third part keeps any later colons. An answer without two colons, or
            // with a non-numeric or non-positive count, is treated as a single value.
            val parts = data.split(":", limit = 3)
            if (parts.size != 3) {
                singles.add(data)
                continue
            }
            val index = parts[0].toIntOrNull()
            val subCount = parts[1].toIntOrNull()
            if (index == null || subCount == null || subCount <= 0) {
                singles.add(data)
                continue
            }
            total = subCount
            sorted[index] = parts[2]
        }

        // Requires exactly total distinct indexes. For example, 1:2:BBB and 0:2:AAA join to
        // AAABBB. An index outside 0 until total still adds to the count but contributes nothing,
        // leaving an empty slot in the join.
        if (total > 0 && sorted.size == total) {
            val encoded = (0 until total).joinToString("") { sorted[it].orEmpty() }
            // Invalid base64 in the chunks returns null; there is no fallback to single values.
            val compressed = try { java.util.Base64.getDecoder().decode(encoded) } catch (_: Throwable) { null } ?: return null
            val inflated = runCatching {
                val inflater = Inflater()
                try {
                    inflater.setInput(compressed)
                    ByteArrayOutputStream().also { out ->
                        val buf = ByteArray(4096)
                        while (!inflater.finished()) {
                            val n = inflater.inflate(buf)
                            // Stopping when inflate returns 0 avoids looping forever on truncated
                            // input or input that needs a dictionary.
                            if (n <= 0) break
                            out.write(buf, 0, n)
                        }
                    }.toString(StandardCharsets.UTF_8.name())
                } finally {
                    inflater.end()
                }
            }.getOrNull()?.takeIf { it.isNotBlank() }
            // If inflating fails or yields blank text, the decoded bytes are returned as UTF-8
            // instead.
            return inflated ?: String(compressed, StandardCharsets.UTF_8)
        }

        // Uses only the first single value: text starting with { is returned as-is, anything else
        // is base64-decoded, and a decode failure gives null.
        val single = singles.firstOrNull() ?: return null
        return if (single.trimStart().startsWith("{")) single
        else try { String(java.util.Base64.getDecoder().decode(single), StandardCharsets.UTF_8) } catch (_: Throwable) { null }
    }

    @JvmStatic
    fun httpGet(url: String, port: Int?, ifNoneMatch: String?, includeBootstrapKey: Boolean): EtagFetchResult? {
        var conn: HttpURLConnection? = null
        return try {
            val u = URL(BackendAddress.url(url))
            conn = if (port != null) u.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))) as? HttpURLConnection else u.openConnection() as? HttpURLConnection
            val isLegacy = port == null && isLegacyHost(url)
            // If the connection is not HTTP, the cast yields null and this throws; the catch turns
            // that into a null result.
            conn!!.connectTimeout = if (isLegacy) 1500 else 3500
            conn.readTimeout = if (port != null || !isLegacy) 4500 else 1500
            conn.useCaches = false
            if (includeBootstrapKey) conn.setRequestProperty("X-Diag-Token", "DIAG_TOKEN_PLACEHOLDER")
            if (!ifNoneMatch.isNullOrBlank()) conn.setRequestProperty("If-None-Match", ifNoneMatch)

            when (conn.responseCode) {
                HttpURLConnection.HTTP_OK -> EtagFetchResult(conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }, conn.getHeaderField("ETag"), false)
                // A 304 has no body and is flagged as not modified. It keeps the caller's ETag
                // when the server sends none. Any other status gives null.
                HttpURLConnection.HTTP_NOT_MODIFIED -> EtagFetchResult(null, conn.getHeaderField("ETag") ?: ifNoneMatch, true)
                else -> null
            }
        } catch (_: Exception) { null } finally { try { conn?.disconnect() } catch (_: Throwable) {} }
    }

    @JvmStatic
    fun postJson(url: String, body: String, port: Int?): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            val u = URL(BackendAddress.url(url))
            conn = if (port != null) u.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))) as? HttpURLConnection else u.openConnection() as? HttpURLConnection
            val timeout = if (port == null && isLegacyHost(url)) 1500 else 4000
            conn!!.apply {
                requestMethod = "POST"
                connectTimeout = timeout
                readTimeout = timeout
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-Diag-Token", "DIAG_TOKEN_PLACEHOLDER")
                // The body must be written before responseCode is read, because reading it
                // finishes the request.
                outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            }
            if (conn.responseCode !in 200..299) return null
            // Only a 2xx response with a JSON object that has a non-blank entry_host counts as a
            // result. Invalid JSON throws and ends as null.
            JSONObject(conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }).takeIf { it.optString("entry_host", "").isNotBlank() }
        } catch (_: Exception) { null } finally { try { conn?.disconnect() } catch (_: Throwable) {} }
    }

    fun verifySignature(profileObj: JSONObject): Boolean {
        val sigB64 = profileObj.optString("signature_ed25519", "").trim()
        if (sigB64.isEmpty()) return false
        // Uses the Android decoder here, while parseBootstrap uses the java.util decoder.
        val sig = try { Base64.decode(sigB64, Base64.DEFAULT) } catch (_: Throwable) { null } ?: return false
        if (sig.size != 64) return false

        val exit = profileObj.optJSONObject("exit")
        val hy2 = exit?.optJSONObject("hy2")
        // Builds host:port:key entries joined by commas, for example r1:443:K1,r2:8443:K2.
        // Non-object entries are skipped and xhttp_port defaults to 443.
        val ruRelays = buildString {
            profileObj.optJSONArray("ru_relays")?.let { relaysArr ->
                for (i in 0 until relaysArr.length()) {
                    val relay = relaysArr.optJSONObject(i) ?: continue
                    if (isNotEmpty()) append(',')
                    append(relay.optString("host", ""))
                    append(':')
                    append(relay.optInt("xhttp_port", 443))
                    append(':')
                    append(relay.optString("public_key", ""))
                }
            }
        }

        // The 13 fields are joined by a pipe in a fixed order. An absent field is signed as its
        // default, such as 4443 for hy2 or 443 for the other ports, so the signer must use the
        // same defaults.
        val payload = listOf(
            "v${profileObj.optInt("config_version", 0)}",
            exit?.optString("ip", "").orEmpty(),
            (hy2?.optInt("port", 4443) ?: 4443).toString(),
            (exit?.optJSONObject("xhttp_apple")?.optInt("port", 443) ?: 443).toString(),
            exit?.optJSONObject("xhttp_apple")?.optString("public_key", "").orEmpty(),
            (exit?.optJSONObject("xhttp_ya")?.optInt("port", 443) ?: 443).toString(),
            exit?.optJSONObject("xhttp_ya")?.optString("public_key", "").orEmpty(),
            (exit?.optJSONObject("reality_max")?.optInt("port", 443) ?: 443).toString(),
            exit?.optJSONObject("reality_max")?.optString("public_key", "").orEmpty(),
            (exit?.optJSONObject("shadowtls_vk")?.optInt("port", 443) ?: 443).toString(),
            exit?.optJSONObject("shadowtls_vk")?.optString("sni", "").orEmpty(),
            exit?.optJSONObject("shadowtls_vk")?.optString("ss_password", "").orEmpty(),
            ruRelays
        ).joinToString("|").toByteArray(StandardCharsets.UTF_8)

        return try {
            // The public key is built into the code; a profile passes only if it verifies against
            // that key.
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.decode("MCowBQYDK2VwAyEAJrrgpE24oLud03Cm+8ljpDA6Yq53ao1EZImirv/qfZI=", Base64.DEFAULT)))
            Signature.getInstance("Ed25519").apply { initVerify(key); update(payload) }.verify(sig)
        } catch (_: NoSuchAlgorithmException) {
            // Ed25519 is not available on this platform: the profile cannot be verified and is rejected.
            false
        } catch (_: Exception) { false }
    }
}
