package com.obnemex.app

import app.vpn.util.VpnUtils

/**
 * Adopts a channel that was measured elsewhere (ACTION_ADOPT_CHANNEL: tag, Mbps, TTFB): it goes on
 * vpn-auto and the groups follow it, as in a forced switch. Unless [ignoreSwitchPolicy] is set,
 * the switch rules decide whether the live channel is left.
 */
class AdoptChannelJob(
    private val tag: String,
    private val ignoreSwitchPolicy: Boolean,
    private val mbps: Double,
    private val ttfbMs: Long,
) {
    suspend fun run(router: ChannelManager) {
        val spec = router.transports.firstOrNull { it.tag == tag }
        if (spec == null) {
            ChannelManager.log("adopt($tag): unknown channel")
            return
        }
        val current = router.activeTag
        val reason = if (ignoreSwitchPolicy) RecoveryReason.MANUAL else RecoveryReason.BACKGROUND_OPTIMIZE
        val decision = VpnUtils.decideChannelSwitch(reason, current, tag, true)
        if (!decision.shouldSwitch) {
            ChannelManager.log("adopt($tag): kept $current (${decision.reason})")
            return
        }
        if (!router.selectProxy("vpn-auto", tag)) {
            ChannelManager.log("clashSwitchFail($tag)")
            return
        }
        val cellular = router.networkSource().isCellular()
        router.activeTag = tag
        router.currentSpeed = mbps
        router.selectProxy("udp-auto", router.udpChannelFor(tag, cellular))
        router.selectProxy("tg-auto", router.tgChannelFor(tag, cellular))
        if (ChannelManager.isAiCapable(tag)) router.selectProxy("ai-auto", tag)
        if (decision.shouldCloseConnections) router.closeAllConnections()
        val result = ProbeResult(spec.tag, spec.displayName, spec.protocol, true, false, mbps, ttfbMs, 0L, null, 0)
        AppStateHolder.updateState(StateReducer(9, result))
        ChannelManager.log("adopt($current -> $tag, ${decision.reason})")
        router.listener.onChannelChanged(tag, result)
    }
}
