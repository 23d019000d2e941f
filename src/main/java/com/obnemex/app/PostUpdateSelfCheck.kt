package com.obnemex.app

import android.content.Context
import app.vpn.util.VpnUtils

/**
 * Runs once after each app update (MainActivity start, PostUpdateCheckCoroutine): the installed version
 * code is compared with the one stored at the last start; when it changed and the tunnel was up
 * before the update replaced the app, the self-heal action (SelfHealStarter) repairs it. A first
 * install only stores the version.
 */
class PostUpdateSelfCheck(
    private val context: Context,
    private val selfHeal: SelfHealStarter,
) {
    suspend fun run() {
        val prefs = context.getSharedPreferences("avpn_ota_prefs", Context.MODE_PRIVATE)
        val installed = NetworkUtils.getVersionCode(context)
        val lastRun = prefs.getLong("last_run_version_code", 0L)
        if (lastRun == installed) return
        prefs.edit().putLong("last_run_version_code", installed).apply()
        if (lastRun > 0L && VpnUtils.loadSettings(context).wasConnected) {
            @Suppress("UNCHECKED_CAST")
            (selfHeal as suspend () -> Any?)()
        }
    }
}
