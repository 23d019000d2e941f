package com.obnemex.app

import android.content.Context
import app.vpn.util.VpnUtils
import java.io.File

/**
 * Refreshes filesDir/avpn/routing_policy.json, which ConfigFetcher.loadRoutingPolicy reads, from
 * the node servers with ETag. POLICY_PATH sits beside status.json on the same servers. Only a
 * body that VpnUtils.parseServerConfig accepts is written. force sends no stored ETag.
 */
class RoutingPolicyFetcher(private val context: Context, private val force: Boolean) {

    operator fun invoke() {
        val prefs = context.getSharedPreferences("avpn_etag_prefs", Context.MODE_PRIVATE)
        val etag = if (force) null else prefs.getString("policy_etag", null)
        for (base in ActivationRepository.SERVER_URLS) {
            val result = ConfigFetcher.httpGet(base + POLICY_PATH, null, etag, false) ?: continue
            if (result.notModified) return
            val body = result.body ?: continue
            if (VpnUtils.parseServerConfig(body) == null) continue
            File(File(context.filesDir, "avpn").apply { mkdirs() }, "routing_policy.json").writeText(body)
            if (!result.etag.isNullOrBlank()) prefs.edit().putString("policy_etag", result.etag).apply()
            return
        }
    }

    companion object {
        const val POLICY_PATH = "/routing_policy.json"
    }
}
