package com.obnemex.app

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Refreshes the signed client profile: a DoH TXT lookup gives the signed bootstrap (the mirror
 * list), then the first mirror that answers gives the profile, with ETag. Only a profile whose
 * Ed25519 signature verifies is written to filesDir/avpn/dynamic_profile.json. Returns its
 * config_version (the stored one on 304), or null when no mirror gave a verified profile.
 *
 * The companion fixes the TXT name, the profile path, the default mirror used when no bootstrap
 * verifies (the trusted mirror domain itself), and the bootstrap key, the same key
 * ConfigFetcher.verifySignature checks profiles with.
 * force sends no stored ETag.
 */
class ClientConfigFetcher(private val context: Context, private val force: Boolean) {

    operator fun invoke(): Int? {
        val prefs = context.getSharedPreferences("avpn_etag_prefs", Context.MODE_PRIVATE)
        val etag = if (force) null else prefs.getString("profile_etag", null)
        for (mirror in mirrors()) {
            val result = ConfigFetcher.httpGet(mirror.trimEnd('/') + PROFILE_PATH, null, etag, true) ?: continue
            if (result.notModified) {
                ConfigFetcher.lastSuccessMs = System.currentTimeMillis()
                return ConfigFetcher.getConfigVersion(context)
            }
            val profile = try { JSONObject(result.body.orEmpty()) } catch (_: Exception) { continue }
            if (!ConfigFetcher.verifySignature(profile)) {
                ProbeUtils.appendLog("singbox", "[config-sync] profile v${profile.optInt("config_version", 0)} refused: signature not verified")
                continue
            }
            File(File(context.filesDir, "avpn").apply { mkdirs() }, "dynamic_profile.json").writeText(profile.toString(2))
            if (!result.etag.isNullOrBlank()) prefs.edit().putString("profile_etag", result.etag).apply()
            ConfigFetcher.lastSuccessMs = System.currentTimeMillis()
            return profile.optInt("config_version", 0)
        }
        ConfigFetcher.lastFailureMs = System.currentTimeMillis()
        return null
    }

    /** The mirrors of the first bootstrap that verifies, from the DoH resolvers in order. */
    private fun mirrors(): List<String> {
        for (endpoint in ConfigFetcher.dnsEndpoints) {
            val answer = HttpFetcher.httpGet("$endpoint?name=$BOOTSTRAP_NAME&type=TXT",
                mapOf("Accept" to "application/dns-json"), 3500, 4500) ?: continue
            val raw = ConfigFetcher.decodeDnsAnswer(answer) ?: continue
            ConfigFetcher.parseBootstrap(raw, BOOTSTRAP_KEY)?.let { return it.mirrors }
        }
        return listOf(DEFAULT_MIRROR)
    }

    companion object {
        const val BOOTSTRAP_NAME = "_bootstrap.config-mirror.example"
        const val PROFILE_PATH = "/profile.json"
        const val DEFAULT_MIRROR = "https://config-mirror.example"
        const val BOOTSTRAP_KEY = "MCowBQYDK2VwAyEAJrrgpE24oLud03Cm+8ljpDA6Yq53ao1EZImirv/qfZI="
    }
}
