/*
 * Handles a manual channel switch, accepting at most one request per 2500 ms through
 * lastSweepTime. It bans the current tag for 900000 ms and then tries failoverProbe. If that finds
 * nothing, it picks a transport without probing, using an order that depends on the network type,
 * and selects it for the vpn, udp, tg and ai groups. A probe cycle with the MANUAL trigger always
 * starts at the end.
 */
package com.obnemex.app

import app.vpn.util.VpnUtils

internal suspend fun ChannelManager.forceSwitch() {
    val now = System.currentTimeMillis()
    // Ignore repeated requests within the cool-down window
    if (now - lastSweepTime < 2500L) return
    lastSweepTime = now
    val currentTag = activeTag
    if (!currentTag.isBlank()) {
        // Example: at now = 10000 the tag stays banned until 910000, longer than failoverProbe's
        // 300000 ms bans.
        cooldownUntil[currentTag] = 900000L + now
        ChannelManager.log("forceSwitch(ban $currentTag)")
    }
    // A new tag is picked only when this returns false. runProbeCycle runs in both cases.
    if (!failoverProbe()) {
        val networkInfo = networkSource()
        val isCellular = networkInfo.isCellular()
        // On cellular networks, tags in hy2Tags are left out entirely.
        val candidates = transports.filter {
            it.tag != currentTag
            && (cooldownUntil[it.tag] ?: 0L) <= now
            && (!isCellular || it.tag !in ChannelManager.hy2Tags)
        }
        // The order is AI-capable first, then any non-LTE tag, then the first candidate. It
        // applies on cellular, and also off cellular when the network group is not burned.
        val nextEntry = if (isCellular) {
            candidates.firstOrNull { ChannelManager.isAiCapable(it.tag) }
                ?: candidates.firstOrNull { !ChannelManager.isLteTag(it.tag) }
                ?: candidates.firstOrNull()
        } else {
            val preferLte = isYcBurned(networkInfo.groupKey())
            // When the network's group key is burned, LTE tags are preferred instead.
            if (preferLte) {
                candidates.firstOrNull { ChannelManager.isLteTag(it.tag) } ?: candidates.firstOrNull()
            } else {
                candidates.firstOrNull { ChannelManager.isAiCapable(it.tag) }
                    ?: candidates.firstOrNull { !ChannelManager.isLteTag(it.tag) }
                    ?: candidates.firstOrNull()
            }
        }
        if (nextEntry != null) {
            val nextTag = nextEntry.tag
            val selected = selectProxy("vpn-auto", nextTag)
            if (selected) {
                activeTag = nextTag
                val udpTag = udpChannelFor(nextTag, isCellular)
                selectProxy("udp-auto", udpTag)
                val tgTag = tgChannelFor(nextTag, isCellular)
                selectProxy("tg-auto", tgTag)
                selectProxy("ai-auto", nextTag)
                val decision = VpnUtils.decideChannelSwitch(
                    RecoveryReason.MANUAL, currentTag, nextTag, false
                )
                if (decision.shouldCloseConnections) closeAllConnections()
                AppStateHolder.updateState(StateReducer(8, nextEntry))
                listener.onChannelChanged(nextTag, null)
            } else {
                // Whether vpn-auto rejects the tag or no candidate exists, all connections are
                // still closed.
                closeAllConnections()
            }
        } else {
            closeAllConnections()
        }
    }
    runProbeCycle(LaunchTrigger.MANUAL)
}
