package com.obnemex.app

import app.vpn.util.VpnUtils

internal suspend fun ChannelManager.forceSwitch() {
    val now = System.currentTimeMillis()
    // Ignore repeated requests within the cool-down window
    if (now - lastSweepTime < 2500L) return
    lastSweepTime = now
    val currentTag = activeTag
    if (!currentTag.isBlank()) {
        // 900000 ms is 15 minutes. A blank tag is never banned.
        tagCache[currentTag] = 900000L + now
        ChannelManager.log("forceSwitch(ban $currentTag)")
    }
    // A new tag is picked only when this returns false. applyConfig runs in both cases.
    if (!closeStaleConnections()) {
        val networkInfo = pingJob() as NetworkEnvInfo
        val isCellular = networkInfo.isCellular()
        val candidates = transports.filter {
            it.tag != currentTag
            && (tagCache[it.tag] ?: 0L) <= now
            && (!isCellular || it.tag !in ChannelManager.hy2Tags)
        }
        val nextEntry = if (isCellular) {
            candidates.firstOrNull { ChannelManager.isAiCapable(it.tag) }
                ?: candidates.firstOrNull { !ChannelManager.isLteTag(it.tag) }
                ?: candidates.firstOrNull()
        } else {
            // On non-cellular networks, a true result for the group key makes LTE tags the first
            // choice.
            val preferLte = flushJob(networkInfo.groupKey()) as Boolean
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
            val selected = putProxySelection("vpn-auto", nextTag)
            if (selected) {
                activeTag = nextTag
                val udpTag = resolveDefaultTag(nextTag, isCellular)
                putProxySelection("udp-auto", udpTag)
                val tgTag = resolveTag(nextTag, isCellular)
                putProxySelection("tg-auto", tgTag)
                // Unlike in failoverProbe, ai-auto always follows the new tag here.
                putProxySelection("ai-auto", nextTag)
                val decision = VpnUtils.decideChannelSwitch(
                    RecoveryReason.MANUAL, currentTag, nextTag, false
                )
                if (decision.shouldCloseConnections) closeAllConnections()
                AppStateHolder.updateState(StateReducer(8, nextEntry))
                callback.onTagSelected(nextTag, null)
            } else {
                // Connections are closed even when no switch happens.
                closeAllConnections()
            }
        } else {
            closeAllConnections()
        }
    }
    applyConfig(LaunchTrigger.MANUAL)
}
