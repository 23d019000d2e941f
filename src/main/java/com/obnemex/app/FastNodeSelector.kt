/*
 * Tries a fast startup path: it reuses the active channel or the last winning channel for the
 * current network, probes that channel alone, and if it passes, routes vpn-auto and udp-auto to it
 * before probing other candidates for yt-auto, tg-auto and ai-auto. Any failed check hands off to
 * a full ChannelProbeJob through startFullProbe. The round holds manager.roundLock, which
 * VpnStartupJob also takes, so the two never run rounds at the same time. Results are stored in
 * manager fields, published to AppStateHolder and passed to the listener.
 */
package com.obnemex.app

import kotlinx.coroutines.coroutineScope
import app.vpn.util.VpnUtils
import java.util.Locale

class FastNodeSelector(private val manager: ChannelManager) {
    suspend fun run() {
        // If another round holds the lock, this returns at once instead of waiting.
        if (!manager.roundLock.tryLock()) return
        try {
        val network = manager.networkSource()
        val settings = manager.settingsSource()
        // A pinned value of " DE " becomes "de", while a blank value or "auto" in any case becomes
        // null, meaning no explicit region.
        val explicitRegion = settings.pinnedServer?.trim()?.lowercase(Locale.US)?.takeIf { !it.isBlank() && it != "auto" }
        var primaryTag = manager.lastWinnerFor(network.groupKey(), network.isCellular())
        // A non-blank activeTag always overrides the tag suggested for this network.
        if (!manager.activeTag.isBlank()) primaryTag = manager.activeTag
        // Any doubt about the primary tag falls back to the full startup probe
        if (explicitRegion == null && settings.exitPreference == ExitRoutePreference.AUTO && manager.manualProfile == null && ChannelManager.needsFullStartup(primaryTag) || (explicitRegion != null && VpnUtils.nodeIdFromTag(primaryTag) != explicitRegion) || primaryTag.isBlank() || network.isCellular() && primaryTag in ChannelManager.hy2Tags) return startFullProbe()
        val channels = manager.transports
        val primaryChannel = channels.firstOrNull { it.tag == primaryTag } ?: return startFullProbe()
        val isMobile = network.isCellular()
        // This sits in the slot where candidates pass minMbps, so the primary is held to 1.5 on
        // cellular and 8.0 otherwise, against 0.15 for candidates.
        val cutoff = if (isMobile) 1.5 else 8.0
        val primaryResult: ProbeResult = if (isMobile) {
            val readMs = 2500
            manager.prober.probe(primaryChannel, cutoff, 1500, readMs, 3200L, stage64Kb = true, sampleUrl = "http://probe.internal/probe/64k")
        } else {
            val readMs = 900
            manager.prober.probe(primaryChannel, cutoff, 450, readMs, 1200L, stage64Kb = false, sampleUrl = "http://probe.internal/probe/64k")
        }
        val maxTtfbMs = if (isMobile) 2200L else 1200L
        // On mobile, a passing probe with a TTFB of 2300 ms still exceeds 2200 and falls back to
        // the full probe.
        if (!(primaryResult.ok && primaryResult.ttfbMs <= maxTtfbMs)) return startFullProbe()
        // A manual profile wins; otherwise MOBILE variants apply on cellular or under
        // FORCE_RU_MESH, and preferLowPing picks the low-ping variant.
        val profile = manager.manualProfile ?: if (!isMobile && settings.exitPreference != ExitRoutePreference.FORCE_RU_MESH)
            (if (manager.preferLowPing) ConnectionProfile.STANDARD_LOW_PING else ConnectionProfile.STANDARD_SPEED)
        else
            (if (manager.preferLowPing) ConnectionProfile.MOBILE_LOW_PING else ConnectionProfile.MOBILE_SPEED)
        manager.selectProxy("vpn-auto", primaryTag)
        val udpTag = manager.udpChannelFor(primaryTag, isMobile)
        manager.selectProxy("udp-auto", udpTag)

        val candidates = ChannelManager.candidateChannels(channels, isMobile, explicitRegion)
        val candidateResults = ArrayList<ProbeResult>()
        
        // The primary counts as a candidate only if its tag is a candidate tag; the loop skips it,
        // so it is never probed twice.
        if (primaryTag in ChannelManager.candidateTags) {
            candidateResults += primaryResult
        }
        
        for (channel in candidates) {
            if (channel.tag == primaryTag) continue
            
            val minMbps = 0.15
            
            val result = if (isMobile) {
                val readMs = 2500
                manager.prober.probe(channel, minMbps, 1800, readMs, 3000L, stage64Kb = true, sampleUrl = "http://probe.internal/probe/64k")
            } else {
                val readMs = 1200
                manager.prober.probe(channel, minMbps, 800, readMs, 1500L, stage64Kb = false, sampleUrl = "http://probe.internal/probe/64k")
            }

            if (result.ok) {
                candidateResults += result
            }
        }
        
        // This is null when every candidate failed and the primary is not a candidate.
        var bestCandidate = candidateResults.maxByOrNull {
            ChannelManager.score(
                it.tag,
                it.compositeScore,
                it.appOkCount,
                it.ttfbMs,
                it.throughputMbps,
                it.rstCount,
                isMobile
            ) 
        }
        
        var ytNode = bestCandidate?.tag ?: primaryTag
        
        // A non-candidate tag is applied only if it has a result, so with no passing candidates
        // yt-auto and tg-auto keep their earlier selection.
        if (ytNode !in ChannelManager.candidateTags) {
            val ytOk = candidateResults.any { it.tag == ytNode }
            if (ytOk) {
                manager.selectProxy("yt-auto", ytNode)
                manager.selectProxy("tg-auto", ytNode)
            }
        } else {
            manager.selectProxy("yt-auto", ytNode)
            manager.selectProxy("tg-auto", ytNode)
        }
        
        // The primary serves AI unless it is not AI-capable and ytNode is.
        val aiTag = if (ChannelManager.isAiCapable(primaryTag) || !ChannelManager.isAiCapable(ytNode)) primaryTag else ytNode
        manager.selectProxy("ai-auto", aiTag)
        manager.classifyAll()
        // The next run's line-17 override will pick this tag.
        manager.activeTag = primaryTag
        manager.currentSpeed = primaryResult.throughputMbps
        
        val fallbackCandidates = listOf(primaryTag)
        val okResults = candidateResults.filter { it.ok }
        // With primary "a" and ok results "b" and "a", the list is [a, b]; hy2 tags are dropped on
        // cellular.
        val allCandidates = (fallbackCandidates + okResults.map { it.tag }).distinct().filter { 
            !isMobile || it !in ChannelManager.hy2Tags 
        }
        manager.excludedTags = allCandidates.toSet()
        manager.availableTags = allCandidates
        
        val combined = listOf(primaryResult) + candidateResults
        // distinctBy keeps the first entry per tag, so primaryResult wins over its copy in
        // candidateResults.
        val allResults = combined.distinctBy { it.tag }
        val ranked = ChannelManager.rank(allResults, manager.regionSource())
        ChannelManager.log("fastStart($primaryTag, yt=${ytNode} ${"%.1f".format(primaryResult.throughputMbps)}Mbps ${primaryResult.ttfbMs}ms)")
        AppStateHolder.updateState(
            ProbeEvent(
                network = network,
                manager = manager,
                channel = primaryChannel,
                primaryResult = primaryResult,
                profile = profile,
                selectedTag = primaryTag,
                allResults = allResults,
                ranked = ranked,
            )
        )
        manager.listener.onChannelChanged(primaryTag, primaryResult)
        return
        } finally {
            // This runs on every exit, including the startFullProbe returns and cancellation.
            manager.roundLock.unlock()
        }
    }

    private suspend fun startFullProbe() {
        // coroutineScope returns only after the probe job's children finish, so the lock is held
        // throughout.
        coroutineScope {
            ChannelProbeJob(LaunchTrigger.STARTUP, manager).run()
        }
    }
}
