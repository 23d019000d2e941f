/*
 * After a delay, clears the dark-pause deadline in saved settings, applies StateTransform2(0) to
 * the app state, then starts the VPN.
 */
package com.obnemex.app

import app.vpn.util.VpnUtils
import kotlinx.coroutines.delay

class VpnRestartCoroutine(
    private val delayMinutes: Int,
    private val vpnService: ObneMexService,
) {
    suspend fun run() {
        // The delay is computed as a Long: 5 minutes gives 300000 ms, and zero or less returns at
        // once.
        delay(delayMinutes * 60_000L)
        val settings = VpnUtils.loadSettings(vpnService.applicationContext)
        // Only a single settings field is changed before the restart.
        VpnUtils.saveSettings(
            vpnService.applicationContext,
            settings.copy(darkPauseUntilMs = 0L),
        )
        // Settings are saved before startVpn runs, so the stored darkPauseUntilMs is already 0
        // when the VPN starts.
        AppStateHolder.updateState(
            StateTransform2(0),
        )
        vpnService.startVpn()
    }
}
