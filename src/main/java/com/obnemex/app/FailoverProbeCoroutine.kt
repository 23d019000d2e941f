/*
 * Probes other channels one at a time and switches every proxy group to the first one that passes.
 * Candidates come from availableTags and then excludedTags, leaving out the active tag and any tag
 * whose cooldownUntil time is still in the future. A failed probe bans its tag for 300000 ms and
 * moves it from availableTags to excludedTags. On success the old tag is demoted the same way, the
 * dependent groups are reselected, connections and DNS are flushed, and the new state goes to
 * AppStateHolder and the listener. Returns false when no candidate passes or vpn-auto rejects the
 * selection.
 */
package com.obnemex.app

import java.util.concurrent.CancellationException
import app.vpn.util.VpnUtils

internal suspend fun ChannelManager.failoverProbe(channelDead: Boolean = true): Boolean {
    val nowTime = System.currentTimeMillis()
    val cellular = AppStateHolder.sharedState.value.networkEnv.isCellular()
    // The probe's pass threshold is ten times lower on cellular networks.
    val minMbps = if (cellular) 0.15 else 1.5
    val currentTag = activeTag
    // Candidates: available tags first, then excluded ones, skipping the current and banned tags
    val tagsToCheck = buildList<String> {
        for (tag in availableTags) {
            if (tag != currentTag) {
                // A tag with no cooldown entry counts as expiry 0, so it is eligible.
                val banExpiry = cooldownUntil[tag] ?: 0L
                if (banExpiry <= nowTime) {
                    add(tag)
                }
            }
        }
        for (tag in excludedTags) {
            if (tag != currentTag) {
                // Skips tags already taken from availableTags, so no tag is probed twice.
                val alreadyChecked = tag in this
                if (!alreadyChecked) {
                    val banExpiry = cooldownUntil[tag] ?: 0L
                    if (banExpiry <= nowTime) {
                        add(tag)
                    }
                }
            }
        }
    }
    var bestTag: String? = null
    var bestEntry: TransportSpec? = null
    for (tag in tagsToCheck) {
        val entry = transports.firstOrNull { it.tag == tag }
        if (entry == null) continue
        val probe = try {
            prober.probe(
                channel = entry,
                cutoff = minMbps,
                connectMs = 1200,
                readMs = 2000,
                windowMs = 2500L,
                stage64Kb = cellular,
                sampleUrl = "http://probe.internal/probe/64k"
            )
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops; any other exception counts as a
            // failed probe.
            if (e is CancellationException) throw e
            null
        }
        val isOk = probe?.ok ?: false
        if (isOk) {
            bestTag = tag
            bestEntry = entry
            break
        } else {
            // Example: a probe failing at nowTime = 1000 bans the tag until 301000.
            cooldownUntil[tag] = 300000L + nowTime
            excludedTags = excludedTags + tag
            availableTags = availableTags.filter { it != tag }
        }
    }
    val resolvedTag = bestTag
    // bestTag and bestEntry are always set together.
    if (resolvedTag == null) return false
    val resolvedEntry = bestEntry
    if (resolvedEntry == null) return false
    val selected = selectProxy("vpn-auto", resolvedTag)
    if (!selected) return false
    activeTag = resolvedTag
    // The previous tag is demoted only after vpn-auto has accepted the new one.
    excludedTags = excludedTags + currentTag
    availableTags = availableTags.filter { it != currentTag }
    val udpTag = udpChannelFor(resolvedTag, cellular)
    selectProxy("udp-auto", udpTag)
    val tgTag = tgChannelFor(resolvedTag, cellular)
    selectProxy("tg-auto", tgTag)
    if (resolvedTag in ChannelManager.candidateTags) {
        selectProxy("yt-auto", resolvedTag)
    }
    val aiTag = if (ChannelManager.isAiCapable(resolvedTag)) {
        resolvedTag
    } else {
        // Falls back to resolvedTag when no other available tag is AI-capable.
        availableTags.firstOrNull { ChannelManager.isAiCapable(it) && it != currentTag } ?: resolvedTag
    }
    selectProxy("ai-auto", aiTag)
    flushConnectionsAndDns()
    // Connections are closed only for a dead channel, and only when decideChannelSwitch asks for
    // it.
    if (channelDead && VpnUtils.decideChannelSwitch(
            RecoveryReason.DEAD_CHANNEL, currentTag, resolvedTag, false
        ).shouldCloseConnections
    ) {
        closeAllConnections()
    }
    ChannelManager.log("failover $currentTag -> $resolvedTag (dead=$channelDead)")
    AppStateHolder.updateState(
        StatusUpdate(resolvedTag, 2, resolvedEntry)
    )
    listener.onChannelChanged(resolvedTag, null)
    return true
}
