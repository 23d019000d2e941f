package com.obnemex.app

import android.content.Context
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.coroutineScope
import app.vpn.util.VpnUtils
import com.obnemex.app.ConnectionProfile as ProbeProfile
import com.obnemex.app.ExitRoutePreference as RouteMode
import com.obnemex.app.LaunchTrigger as ProbeMode
import com.obnemex.app.NetworkEnvInfo as NetworkSnapshot
import com.obnemex.app.RecoveryReason as SwitchReason
import com.obnemex.app.RoutingPolicy as RegionPolicy
import com.obnemex.app.TransportSpec as VpnChannel
import com.obnemex.app.VpnStateSnapshot as UiState

/**
 * Runs one probe-and-select round. A background run returns early while a call is active.
 */
class ChannelProbeJob(
    val mode: ProbeMode,
    val manager: ChannelManager
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (mode == ProbeMode.BACKGROUND) {
            // Only background runs are blocked by a call. Manual runs always probe.
            val inCall = withContext(Dispatchers.IO) { manager.isCallActive() }
            if (inCall) {
                ChannelManager.log("callGuard: blocked background switch")
                return
            }
        }
        val network = manager.networkSource()
        val settings = manager.settingsSource()
        val hasMesh = manager.channels.any { it.isMesh }
        // profile follows the position of the route mode unless one is forced
        val profile = manager.profileOverride ?: when (settings.routeMode.ordinal) {
            0 -> if (network.isMobile) {
                if (manager.preferLowPing) ProbeProfile.MOBILE_LOW_PING else ProbeProfile.MOBILE_SPEED
            } else {
                if (manager.preferLowPing) ProbeProfile.STANDARD_LOW_PING else ProbeProfile.STANDARD_SPEED
            }
            1 -> if (manager.preferLowPing) ProbeProfile.MOBILE_LOW_PING else ProbeProfile.MOBILE_SPEED
            2 -> if (manager.preferLowPing) ProbeProfile.STANDARD_LOW_PING else ProbeProfile.STANDARD_SPEED
            else -> throw NoWhenBranchMatchedException()
        }
        // The minimum speed passed to each probe is 0.15 on mobile and 1.5 otherwise.
        val minSpeed = if (network.isMobile) 0.15 else 1.5
        val regions = manager.regionSource()
        // Lowercased with Locale.US so the device locale cannot change case mapping. Blank or
        // "auto" means no region pin.
        val region = settings.regionPreference
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeUnless { it.isBlank() || it == "auto" }
        // One semaphore across all phases caps concurrent probes at 10 on mobile and 12 otherwise.
        val semaphore = Semaphore(if (network.isMobile) 10 else 12)
        // This is shared by every probeOne in the run, so at most one fast switch happens per run.
        val switched = AtomicBoolean(false)
        val startedAt = System.currentTimeMillis()
        val doneCount = AtomicInteger(0)
        // This grows with each recordScheduled, so the total covers every phase that actually
        // runs.
        val totalCount = AtomicInteger(0)
        val connectMs = 1000
        val readMs = 1200
        val graceMs = 1500L
        val probeUrl = "avpn://probe/5app"
        var results: List<ProbeResult> = emptyList()

        // The finally clears the probing state even when a probe phase throws or the job is
        // cancelled.
        try {
            if (region != null) {
                var regionChannels = manager.channels.filter { regionOf(it.name) == region }
                if (regionChannels.isEmpty()) {
                    // Only "prg" has a fallback name list when no channel name maps to the region.
                    regionChannels = if (region == "prg") {
                        manager.channels.filter { ChannelManager.prgChannels.contains(it.name) }
                    } else {
                        emptyList()
                    }
                }
                val usable = regionChannels.filter {
                    !network.isMobile || !ChannelManager.mobileUnsupported.contains(it.name)
                }
                // On mobile, unsupported channels are dropped, but if that leaves none the whole
                // region set is probed anyway.
                val pinned = if (usable.isEmpty()) regionChannels else usable
                recordScheduled(totalCount, doneCount, startedAt, pinned)
                val pinnedResults = pinned.map { channel ->
                    scope.async {
                        probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                            semaphore, region, probeUrl, switched, doneCount, totalCount)
                    }
                }.awaitAll()
                if (pinnedResults.any { it.isOk }) {
                    results = pinnedResults
                    ChannelManager.log(
                        "pinnedNode($region: ${pinnedResults.count { it.isOk }}/${pinnedResults.size} ok)"
                    )
                } else {
                    // The fallback skips names already probed, so no channel is probed twice in
                    // one run. Results keep the failed pinned entries.
                    val probedNames = pinnedResults.map { it.channelName }.toSet()
                    val rest = manager.channels.filter {
                        !probedNames.contains(it.name) &&
                            (!network.isMobile || !ChannelManager.mobileUnsupported.contains(it.name))
                    }
                    recordScheduled(totalCount, doneCount, startedAt, rest)
                    val fallbackResults = rest.map { channel ->
                        scope.async {
                            probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                                semaphore, region, probeUrl, switched, doneCount, totalCount)
                        }
                    }.awaitAll()
                    results = pinnedResults + fallbackResults
                    ChannelManager.log(
                        "pinnedNodeFallback($region: 0/${pinnedResults.size}, fb=" +
                            "${fallbackResults.count { it.isOk }}/${fallbackResults.size})"
                    )
                }
            } else if (network.isMobile && settings.routeMode == RouteMode.AUTO && manager.profileOverride == null) {
                val lastGood = manager.lastGood.forNetwork(true)
                // Last good is pinned only if it is direct EU and usable on mobile. Otherwise ""
                // is skipped by the isBlank check.
                val pinnedName = lastGood.takeIf {
                    ChannelManager.isDirectEu(it) && !ChannelManager.mobileUnsupported.contains(it)
                } ?: ""
                val preferred = buildList {
                    if (!pinnedName.isBlank()) {
                        add(pinnedName)
                    }
                    addAll(ChannelManager.mobileEuPriority)
                }.distinct()
                val byPreference = preferred.mapNotNull { name -> manager.channels.firstOrNull { it.name == name } }
                val directEu = manager.channels.filter {
                    ChannelManager.isDirectEu(it.name) && !ChannelManager.mobileUnsupported.contains(it.name)
                }
                val seen = HashSet<String>()
                // seen.add is false for a repeat, so duplicates drop while the preference order,
                // with last good first, is kept.
                val euCandidates = (byPreference + directEu).filter { seen.add(it.name) }
                recordScheduled(totalCount, doneCount, startedAt, euCandidates)
                val euResults = euCandidates.map { channel ->
                    scope.async {
                        probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                            semaphore, region, probeUrl, switched, doneCount, totalCount)
                    }
                }.awaitAll()
                // A result must be ok and reach 1.5 Mbps to count as fast. Slower ok results still
                // trigger the rescue round.
                val fast = euResults.filter { it.isOk && it.speedMbps >= 1.5 }
                if (fast.isNotEmpty()) {
                    results = euResults
                    val top = fast.maxByOrNull { it.speedMbps }
                    ChannelManager.log(
                        "mobDirectEu(${fast.size}/${euResults.size} ok, top=${top?.channelName} " +
                            String.format("%.1f", top?.speedMbps ?: 0.0) + "Mbps)"
                    )
                } else {
                    val lastGoodRescue = manager.lastGood.forNetwork(true)
                    // Only a last good that is not direct EU is pinned here; direct EU channels
                    // were just probed.
                    val rescuePinned = (if (!ChannelManager.isDirectEu(lastGoodRescue) &&
                        !ChannelManager.mobileUnsupported.contains(lastGoodRescue)
                    ) lastGoodRescue else null) ?: ""
                    val rescuePreferred = buildList {
                        if (!rescuePinned.isBlank()) {
                            add(rescuePinned)
                        }
                        addAll(ChannelManager.mobileYcPriority)
                    }.distinct()
                    val rescueCandidates = rescuePreferred
                        .mapNotNull { name -> manager.channels.firstOrNull { it.name == name } }
                        .take(8)
                    recordScheduled(totalCount, doneCount, startedAt, rescueCandidates)
                    val rescueResults = rescueCandidates.map { channel ->
                        scope.async {
                            probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                                semaphore, region, probeUrl, switched, doneCount, totalCount)
                        }
                    }.awaitAll()
                    results = euResults + rescueResults
                    ChannelManager.log(
                        "mobYcRescue(eu=${fast.size}/${euResults.size}, yc=" +
                            "${rescueResults.count { it.isOk }}/${rescueResults.size})"
                    )
                }
            } else if (!network.isMobile && manager.profileOverride == null && settings.routeMode == RouteMode.AUTO) {
                val networkId = network.networkId
                val now = System.currentTimeMillis()
                val burned = manager.isYcBurned(networkId)
                // while the burn window lasts only the YC channels are probed
                if (burned && (manager.ycBurnSince == 0L || now - manager.ycBurnSince < 1200000L)) {
                    if (manager.ycBurnSince == 0L) {
                        manager.ycBurnSince = now
                    }
                    val ycChannels = manager.channels.filter { ChannelManager.isYc(it.name) }
                    recordScheduled(totalCount, doneCount, startedAt, ycChannels)
                    val ycResults = ycChannels.map { channel ->
                        scope.async {
                            probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                                semaphore, region, probeUrl, switched, doneCount, totalCount)
                        }
                    }.awaitAll()
                    results = ycResults
                    ChannelManager.log(
                        "wifiYcDirectSkip(burned, yc=${ycResults.count { it.isOk }}/${ycResults.size})"
                    )
                } else {
                    manager.ycBurnSince = now
                    val lastGood = manager.lastGood.forNetwork(false)
                    val pinnedName = (if (ChannelManager.isYc(lastGood)) null else lastGood) ?: ""
                    val preferred = buildList {
                        if (!pinnedName.isBlank()) {
                            add(pinnedName)
                        }
                        addAll(ChannelManager.wifiPriority)
                    }.distinct()
                    val byPreference = preferred.mapNotNull { name ->
                        manager.channels.firstOrNull { it.name == name && !ChannelManager.isYc(it.name) }
                    }
                    val directEu = manager.channels.filter { ChannelManager.isDirectEu(it.name) }
                    val seen = HashSet<String>()
                    val nonYcCandidates = (byPreference + directEu).filter { seen.add(it.name) }
                    recordScheduled(totalCount, doneCount, startedAt, nonYcCandidates)
                    val nonYcResults = nonYcCandidates.map { channel ->
                        scope.async {
                            probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                                semaphore, region, probeUrl, switched, doneCount, totalCount)
                        }
                    }.awaitAll()
                    val fast = nonYcResults.filter { it.isOk && it.speedMbps >= 1.5 }
                    if (fast.isNotEmpty()) {
                        results = nonYcResults
                        ChannelManager.log("wifiNonYc(${fast.size}/${nonYcResults.size} ok)")
                    } else {
                        val ycChannels = manager.channels.filter { ChannelManager.isYc(it.name) }
                        recordScheduled(totalCount, doneCount, startedAt, ycChannels)
                        val ycResults = ycChannels.map { channel ->
                            scope.async {
                                probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                                    semaphore, region, probeUrl, switched, doneCount, totalCount)
                            }
                        }.awaitAll()
                        results = nonYcResults + ycResults
                        ChannelManager.log(
                            "wifiYcFallback(nonYc=${fast.size}/${nonYcResults.size}, yc=" +
                                "${ycResults.count { it.isOk }}/${ycResults.size})"
                        )
                    }
                }
            } else {
                // FORCE_RU_MESH falls through to the later checks when no mesh channel exists.
                val pool = if (settings.routeMode == RouteMode.FORCE_RU_MESH && hasMesh) {
                    manager.channels.filter { it.isMesh }
                } else if (settings.routeMode == RouteMode.FORCE_DIRECT) {
                    manager.channels.filter { !it.isMesh }
                } else if (profile.prefersMesh && hasMesh) {
                    manager.channels.filter { it.isMesh }
                } else {
                    manager.channels.filter { !it.isMesh }
                }
                recordScheduled(totalCount, doneCount, startedAt, pool)
                results = pool.map { channel ->
                    scope.async {
                        probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                            semaphore, region, probeUrl, switched, doneCount, totalCount)
                    }
                }.awaitAll()
                // Widening happens only when nothing worked and the pool was a strict subset of
                // all channels.
                if (!results.any { it.isOk } && pool.size < manager.channels.size) {
                    val probedNames = pool.map { it.name }.toSet()
                    val rest = manager.channels.filter { !probedNames.contains(it.name) }
                    if (rest.isNotEmpty()) {
                        recordScheduled(totalCount, doneCount, startedAt, rest)
                        val poolResults = results
                        val restResults = rest.map { channel ->
                            scope.async {
                                probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                                    semaphore, region, probeUrl, switched, doneCount, totalCount)
                            }
                        }.awaitAll()
                        results = poolResults + restResults
                    }
                }
            }
        } finally {
            // Elapsed time is at least 100 ms. Probed is the larger count, so an interrupted run
            // still reports what was scheduled or done.
            val elapsedMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(100L)
            val probed = maxOf(totalCount.get(), doneCount.get())
            AppStateHolder.sharedState.update { finishProgress(probed, elapsedMs, it) }
        }

        val now = System.currentTimeMillis()
        val okCount = results.count { it.isOk }
        for (result in results) {
            // throttled or never reached channels cool down while others work
            if (result.isThrottled || (!result.isOk && result.lastSuccessAt == 0L)) {
                if (okCount > 0) {
                    manager.cooldownUntil[result.channelName] = now + 900000L
                }
            }
        }
        manager.cooldownUntil.entries.removeIf { it.value <= now }
        // Cooldowns are pruned first, so an expired entry no longer hides a working channel. If
        // nothing qualifies, any channel that ever succeeded is accepted.
        var healthy = results.filter { it.isOk && (manager.cooldownUntil[it.channelName] ?: 0L) <= now }
        if (healthy.isEmpty()) {
            healthy = results.filter { it.lastSuccessAt > 0L }
        }
        // Repair is requested only when nothing is healthy, and only for repairable channels that
        // never succeeded.
        if (healthy.isEmpty()) {
            for (result in results) {
                if (!result.isOk && result.lastSuccessAt == 0L &&
                    ChannelManager.repairableChannels.contains(result.channelName)
                ) {
                    manager.requestRepair(result.channelName)
                }
            }
        }
        // An offline input verdict wins. Otherwise a TCP check with a 2000 ms timeout separates
        // the last two verdicts.
        val verdict = if (network.verdict == "offline") {
            "offline"
        } else if (healthy.isNotEmpty()) {
            "clean"
        } else if (manager.tcpProbe("203.0.113.10", 443, 2000)) {
            "dpi_l7"
        } else {
            "whitelist_l3"
        }
        val verdictNetwork = network.copy(verdict = verdict)
        val mobile = network.isMobile
        // With a region pin, mode filtering is skipped. The in-region filter applies only if it
        // leaves something.
        var ranked = if (region != null) {
            healthy
        } else {
            ChannelManager.filterForMode(healthy, settings.routeMode, manager.profileOverride, mobile, region)
        }
        if (region != null) {
            val inRegion = ranked.filter {
                regionOf(it.channelName) == region ||
                    (region == "prg" && ChannelManager.prgChannels.contains(it.channelName))
            }
            if (inRegion.isNotEmpty()) {
                ranked = inRegion
            }
        } else {
            // Excluded regions are dropped unless that would empty the list.
            val allowed = ranked.filter { !regions.isExcluded(regionOf(it.channelName)) }
            if (allowed.isNotEmpty()) {
                ranked = allowed
            }
        }

        var best: ProbeResult? = null
        var reasonText = "keep"
        if (ranked.isNotEmpty()) {
            // Bias factors are keyed with the "cellular:" prefix, not "cell:".
            val networkKey = network.networkId.replace("cell:", "cellular:")
            val sorted = ranked.sortedWith(
                compareByDescending<ProbeResult> { score(regions, mobile, manager, networkKey, it) }
            )
            // Both are stored from the score order, even when latency-first picks a different
            // candidate.
            manager.rankedChannels = sorted.map { it.channelName }.toSet()
            manager.rankedOrder = sorted.map { it.channelName }
            // Latency-first picks the lowest latency, with ties broken by higher channelFactor
            // times speed.
            var candidate = if (profile.latencyFirst) {
                ranked.minWith(
                    compareBy<ProbeResult> { it.latencyMs }
                        .thenByDescending { ChannelManager.channelFactor(it.channelName, mobile) * it.speedMbps }
                )
            } else {
                sorted.first()
            }
            val current = ranked.firstOrNull { it.channelName == manager.selectedChannel }
            val alreadySwitched = switched.get()
            // No comparison is made when a fast switch already happened in this run or the
            // selected channel is not among the ranked results.
            if (current != null && current.channelName != candidate.channelName && !alreadySwitched) {
                // This only applies once the smoothed speed is at least 4.0. With currentSpeed 10,
                // a probe below 4.5 counts as degraded.
                val degraded = manager.currentSpeed >= 4.0 && current.speedMbps < manager.currentSpeed * 0.45
                // This is suppressed on mobile only when current is yc-tuic or yc-hy2, the
                // candidate is under 0.5, current is at least 0.15, and the candidate leads by
                // under 0.35. Otherwise latency-first needs latency at or below 80% (100 ms
                // current needs 80 ms or less), and speed-first needs a score of at least 1.2
                // times current.
                val faster = if (!mobile || !listOf("yc-tuic", "yc-hy2").contains(current.channelName) ||
                    !(candidate.speedMbps < 0.5) || !(current.speedMbps >= 0.15) ||
                    !(candidate.speedMbps - current.speedMbps < 0.35)
                ) {
                    if (profile.latencyFirst) {
                        candidate.latencyMs <= current.latencyMs * 0.8
                    } else {
                        score(regions, mobile, manager, networkKey, candidate) >=
                            score(regions, mobile, manager, networkKey, current) * 1.2
                    }
                } else {
                    false
                }
                // Degraded wins over faster, and the "degraded(" prefix is matched again when the
                // switch reason is picked.
                if (degraded) {
                    reasonText = "degraded(" + String.format("%.1f", current.speedMbps) + "<45% of " +
                        String.format("%.1f", manager.currentSpeed) + ")"
                } else if (faster) {
                    reasonText = "faster(" + String.format("%.1f", candidate.speedMbps) + " vs " +
                        String.format("%.1f", current.speedMbps) + ")"
                } else {
                    candidate = current
                    reasonText = "keep"
                }
            } else {
                // Reached when the candidate is current, the current channel is unranked, or a
                // fast switch occurred.
                reasonText = if (manager.selectedChannel.length == 0) "init" else "recover"
            }
            best = candidate
        }

        var standby = false
        val chosen = best
        if (chosen != null) {
            val selected = manager.selectedChannel
            val selectedResult = results.firstOrNull { it.channelName == selected }
            // An empty selection counts as alive. An unprobed selection defers to healthCheck.
            val alive = if (selected.length == 0) {
                true
            } else if (selectedResult != null) {
                selectedResult.isOk || selectedResult.lastSuccessAt > 0L
            } else {
                manager.healthCheck.isAlive()
            }
            var callBlocked = false
            // The call check is repeated because probing takes time. It only runs when the current
            // channel is alive, so a dead channel is replaced even during a call.
            if (mode == ProbeMode.BACKGROUND && alive) {
                callBlocked = withContext(Dispatchers.IO) { manager.isCallActive() }
            }
            if (callBlocked) {
                ChannelManager.log(
                    "callGuard: skipped post-probe background switch ($selected -> ${chosen.channelName})"
                )
            } else {
                // trySelectProxy runs inside the condition, so vpn-auto is already on prg-standby
                // when this yields it. standby = true makes the later select be skipped.
                val target = if (region == "prg" && regionOf(chosen.channelName) != "prg" &&
                    manager.trySelectProxy("vpn-auto", "prg-standby")
                ) {
                    standby = true
                    "prg-standby"
                } else {
                    chosen.channelName
                }
                if (target == selected && selected.length != 0) {
                    // Exponential smoothing with weight 0.35 on the new sample: 10 Mbps smoothed
                    // and a 4 Mbps probe give 4*0.35 + 10*0.65 = 7.9.
                    manager.currentSpeed = if (manager.currentSpeed <= 0.0) {
                        chosen.speedMbps
                    } else {
                        chosen.speedMbps * 0.35 + manager.currentSpeed * 0.65
                    }
                    String.format("%.1f", chosen.speedMbps)
                    manager.history.record(network.networkId, network.isMobile, chosen.channelName)
                    ChannelManager.log(
                        "stay ${chosen.channelName} " + String.format("%.1f", chosen.speedMbps) +
                            "Mbps ${chosen.latencyMs}ms [${network.verdict}]"
                    )
                } else {
                    // Order matters: an empty selection beats manual, which beats a dead channel,
                    // which beats degraded.
                    val reason = if (selected.length == 0) {
                        SwitchReason.INITIAL
                    } else if (mode == ProbeMode.MANUAL) {
                        SwitchReason.MANUAL
                    } else if (!alive) {
                        SwitchReason.DEAD_CHANNEL
                    } else if (reasonText.startsWith("degraded(")) {
                        SwitchReason.DEGRADED_ALIVE
                    } else {
                        SwitchReason.BACKGROUND_OPTIMIZE
                    }
                    val decision = decideSwitch(reason, selected, target, alive)
                    // Selection is attempted only when the decision allows it. Standby was already
                    // selected above.
                    if (decision.allowed && (standby || manager.trySelectProxy("vpn-auto", target))) {
                        // Manual switches never mark the left channel.
                        if (!selected.isBlank() && selected != target && mode != ProbeMode.MANUAL) {
                            manager.markLeftChannel()
                        }
                        manager.currentChannel = target
                        manager.currentSpeed = chosen.speedMbps
                        String.format("%.1f", chosen.speedMbps)
                        if (decision.closeConnections) {
                            manager.closeAllConnections()
                        }
                        manager.history.record(network.networkId, network.isMobile, target)
                        ChannelManager.log(
                            "switch($reasonText, close=${decision.closeConnections}) -> $target " +
                                String.format("%.1f", chosen.speedMbps) +
                                "Mbps ${chosen.latencyMs}ms [${network.verdict}]"
                        )
                    } else if (decision.allowed) {
                        // A refused decision is silent; only a failed select of an allowed switch
                        // is logged.
                        ChannelManager.log("clashSwitchFail($target)")
                    }
                }
                val slowMobile = network.isMobile && chosen.speedMbps < 0.5
                AppStateHolder.updateState(SettingUpdater(1, slowMobile))
                val stats = manager.stats
                if (stats != null) {
                    val networkType = network.networkType
                    val operator = if (network.operatorName.isBlank()) network.verdict else network.operatorName
                    for (result in ranked) {
                        // Measured realMbps is preferred. Otherwise the factor-weighted probe
                        // speed is recorded.
                        val speed = result.realMbps.takeIf { it > 0.0 }
                            ?: (ChannelManager.channelFactor(result.channelName, mobile) * result.speedMbps)
                        stats.record(networkType, operator, result.channelName, speed)
                    }
                    stats.flush()
                }
                // In standby every auxiliary group follows the standby proxy.
                val udpTarget = if (standby) {
                    "prg-standby-udp"
                } else {
                    manager.pickUdp(ranked, manager.selectedChannel, network.isMobile)
                }
                manager.trySelectProxy("udp-auto", udpTarget)
                manager.trySelectProxy(
                    "tg-auto",
                    if (standby) "prg-standby" else manager.pickTelegram(ranked, manager.selectedChannel, network.isMobile)
                )
                manager.trySelectProxy(
                    "yt-auto",
                    if (standby) "prg-standby" else manager.pickYoutube(ranked, manager.selectedChannel, network.isMobile)
                )
                val aiPool = ChannelManager.aiCandidates(healthy, mobile, region, settings.routeMode)
                manager.trySelectProxy(
                    "ai-auto",
                    if (standby) "prg-standby" else manager.pickAi(aiPool, manager.selectedChannel)
                )
                manager.saveSelection()
                // On mobile, mobileUnsupported channels stay selected but skip onSelected.
                if (!manager.selectedChannel.isBlank() &&
                    (!network.isMobile || !ChannelManager.mobileUnsupported.contains(manager.selectedChannel))
                ) {
                    manager.onSelected(network.isMobile, manager.selectedChannel)
                }
            }
        } else {
            ChannelManager.log("noHealthy [${network.verdict}] ok=0/${results.size}")
        }

        // This uses the input verdict, so an offline network is never treated as all blocked.
        val allBlocked = healthy.isEmpty() && network.verdict != "offline"
        val emergencySwitched = if (allBlocked) {
            val switchedToEmergency = manager.trySelectProxy("tg-auto", "tg-emergency")
            ChannelManager.log("allVpnBlocked -> tg-emergency(switched=$switchedToEmergency)")
            switchedToEmergency
        } else {
            false
        }
        // The selected channel's result is preferred, then best. The name falls back to best, or
        // "" when neither exists.
        val shown = results.firstOrNull { it.channelName == manager.selectedChannel } ?: best
        var shownName = manager.selectedChannel
        if (shownName.length == 0) {
            shownName = best?.channelName ?: ""
        }
        val statusText = if (allBlocked && emergencySwitched) {
            "\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043f\u043e\u0440\u0442\u044b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u2014 \u0432\u043a\u043b\u044e\u0447\u0451\u043d \u0440\u0435\u0437\u0435\u0440\u0432 Telegram"
        } else if (allBlocked) {
            "\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043a\u0430\u043d\u0430\u043b\u044b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u2014 \u043f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0435 \u043f\u043e\u0440\u0442\u044b..."
        } else if (shown != null && shown.isOk) {
            "\u0420\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u043e"
        } else if (verdict == "dpi_l7") {
            "\u041d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u043a\u0430\u043d\u0430\u043b \u0441\u0435\u0442\u0438 \u2014 \u043d\u0430\u0436\u043c\u0438 \u00ab\u0422\u0435\u0441\u0442: \u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439\u00bb"
        } else if (verdict == "whitelist_l3") {
            "\u041d\u0443\u0436\u0435\u043d \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 RU-\u043c\u043e\u0441\u0442 \u2014 \u043d\u0430\u0436\u043c\u0438 \u00ab\u0422\u0435\u0441\u0442: \u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439\u00bb"
        } else {
            "\u041f\u043e\u0434\u0431\u0438\u0440\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0438\u0439 \u043a\u0430\u043d\u0430\u043b..."
        }
        val rows = ChannelManager.buildRows(results, regions)
        AppStateHolder.sharedState.update {
            it.copy(
                activeChannel = shownName,
                activeResult = shown,
                results = results,
                network = verdictNetwork,
                profile = profile,
                statusText = statusText,
                rows = rows,
                allBlocked = allBlocked,
            )
        }
        manager.listener.onChannelChanged(shownName, shown)
        // Subscription refresh runs only when some channel is healthy and refreshLimit is
        // positive.
        if (healthy.isEmpty() || manager.refreshLimit().toInt() <= 0) {
            return
        }
        val context: Context = manager.context
        val (updated, total) = withContext(Dispatchers.IO) { refreshSubscriptions(context, true) }
        if (updated > 0) {
            AppStateHolder.sharedState.update { it.copy(pendingDiagCount = total) }
        }
    }
    /** One round in its own scope: returns when every probe of the round has finished. */
    suspend fun run() = coroutineScope { invoke(this) }


    companion object {

        /**
         * probeOne under the probe wrappers' parameter names (the region pin is the token, the probe
         * URL the server URL, and session the round's semaphore).
         */
        @JvmStatic
        suspend fun runProbe(
            ratio: Double,
            attempts: Int,
            delayMs: Int,
            timestamp: Long,
            duration: Long,
            provider: NetworkSnapshot,
            config: ChannelManager,
            owner: VpnChannel,
            session: Any,
            serverToken: String?,
            serverUrl: String,
            cancelled: AtomicBoolean,
            successCount: AtomicInteger,
            failureCount: AtomicInteger,
        ): ProbeResult = probeOne(
            ratio, attempts, delayMs, timestamp, duration, provider, config, owner, session as Semaphore, serverToken, serverUrl,
            cancelled, successCount, failureCount,
        )

        private fun recordProgress(done: Int, total: Int, elapsedMs: Long, state: UiState): UiState =
            state.copy(probing = true, probeDone = done, probeTotal = total, probeElapsedMs = elapsedMs)

        /**
         * done and total are set equal, so finished progress always reads complete, and
         * lastProbeAt is stamped.
         */
        private fun finishProgress(probed: Int, elapsedMs: Long, state: UiState): UiState =
            state.copy(
                probing = false,
                probeDone = probed,
                probeTotal = probed,
                probeElapsedMs = elapsedMs,
                lastProbeAt = System.currentTimeMillis()
            )

        // probes one channel under the semaphore and switches right away on the first good result
        private suspend fun probeOne(
            minSpeed: Double,
            connectMs: Int,
            readMs: Int,
            startedAt: Long,
            graceMs: Long,
            network: NetworkSnapshot,
            manager: ChannelManager,
            channel: VpnChannel,
            semaphore: Semaphore,
            region: String?,
            probeUrl: String,
            switched: AtomicBoolean,
            doneCount: AtomicInteger,
            totalCount: AtomicInteger
        ): ProbeResult {
            val result = try {
                semaphore.withPermit {
                    // The timeout wraps only the probe, not the wait for a permit, so each probe
                    // gets graceMs + 1500 = 3000 ms once it starts. On timeout it yields a failed
                    // result with zero speed and zero lastSuccessAt.
                    withTimeoutOrNull(graceMs + 1500L) {
                        manager.probeChannel(channel, minSpeed, connectMs, readMs, graceMs, network, probeUrl)
                    } ?: ProbeResult(
                        channel.name, channel.server, channel.port, false, false, 0.0, 0L, 0L,
                        "\u0442\u0430\u0439\u043c\u0430\u0443\u0442"
                    )
                }
            } finally {
                // Runs even when the probe throws or is cancelled, so doneCount counts every
                // attempted channel.
                val done = doneCount.incrementAndGet()
                // Total is never reported below done, so progress cannot exceed 100% if a count
                // races ahead of recordScheduled.
                val total = maxOf(totalCount.get(), done)
                val elapsedMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                AppStateHolder.sharedState.update { recordProgress(done, total, elapsedMs, it) }
            }
            // A fast switch must respect the region pin. For "prg" the fixed name list also
            // matches.
            val regionMatches = if (region == null) {
                true
            } else if (region != "prg") {
                regionOf(result.tag) == region
            } else {
                regionOf(result.tag) == "prg" || ChannelManager.prgChannels.contains(result.tag)
            }
            if (result.passed && regionMatches &&
                (!network.isMobile || !ChannelManager.noFastSwitchOnMobile.contains(result.tag))
            ) {
                // `&&` binds tighter than `||`: the fast switch is skipped when live throughput is
                // above 0.5 Mbps and a channel is already current, or when another probe has
                // already claimed the switch. compareAndSet is reached only if the first test
                // fails, and the claim stands even if selectProxy below returns false.
                if (AppStateHolder.sharedState.value.activeMbps > 0.5 && manager.currentChannel.length > 0 ||
                    !switched.compareAndSet(false, true)
                ) {
                    return result
                }
                val previous = manager.currentChannel
                val previousSpeed = AppStateHolder.sharedState.value.activeMbps
                if (manager.selectProxy("vpn-auto", result.tag)) {
                    manager.currentChannel = result.tag
                    manager.selectProxy("udp-auto", manager.udpChannelFor(result.tag, network.isMobile))
                    manager.selectProxy("tg-auto", manager.tgChannelFor(result.tag, network.isMobile))
                    manager.selectProxy("ai-auto", result.tag)
                    // The previous channel counts as alive if there was none or its live
                    // throughput exceeded 0.2 Mbps.
                    val alive = previous.isBlank() || previousSpeed > 0.2
                    val reason = if (previous.isBlank()) {
                        SwitchReason.INITIAL
                    } else if (alive) {
                        SwitchReason.DEGRADED_ALIVE
                    } else {
                        SwitchReason.DEAD_CHANNEL
                    }
                    if (decideSwitch(reason, previous, result.tag, alive).closeConnections) {
                        manager.closeAllConnections()
                    }
                    AppStateHolder.sharedState.update { it.copy(activeChannel = result.tag) }
                    manager.listener.onChannelChanged(result.tag, result)
                    return result
                }
            }
            return result
        }

        private fun recordScheduled(
            totalCount: AtomicInteger,
            doneCount: AtomicInteger,
            startedAt: Long,
            scheduled: List<VpnChannel>
        ) {
            // An empty phase leaves counts and UI state untouched.
            if (scheduled.isEmpty()) {
                return
            }
            val total = totalCount.addAndGet(scheduled.size)
            val done = doneCount.get()
            AppStateHolder.sharedState.update {
                recordProgress(done, total, (System.currentTimeMillis() - startedAt).coerceAtLeast(1L), it)
            }
        }

        private fun score(
            regions: RegionPolicy,
            mobile: Boolean,
            manager: ChannelManager,
            networkKey: String,
            result: ProbeResult
        ): Double {
            val regionWeight = regions.weight(regionOf(result.tag), mobile)
            val name = result.tag
            val bias = manager.channelBias.factor(networkKey, name).toDouble()
            val weight = ChannelManager.channelFactor(name, mobile) * regionWeight * bias
            val composite = ChannelManager.compositeScore(
                result.tag, result.jitter, result.loss, result.latencyMs, result.throughput, result.samples,
                mobile, regionWeight, bias
            )
            // `!(x > 0.0)` is also true for NaN, so a NaN composite or realMbps falls back to raw
            // throughput times the combined weight.
            return if (!(composite > 0.0) || !(result.realMbps > 0.0)) result.throughput * weight else composite
        }
    }
}

// The round's names for the members of the network, channel, result, policy, settings and
// decision classes.
private val NetworkSnapshot.isMobile: Boolean get() = isCellular()
private val NetworkSnapshot.networkId: String get() = groupKey()
private val NetworkSnapshot.verdict: String get() = blockingLevel
private val NetworkSnapshot.networkType: String get() = transportType
private val NetworkSnapshot.operatorName: String get() = carrierName
private fun NetworkSnapshot.copy(verdict: String): NetworkSnapshot = NetworkSnapshot.withBlockingLevel(this, verdict)
private val VpnChannel.name: String get() = tag
private val VpnChannel.server: String get() = displayName
private val VpnChannel.port: String get() = protocol
private val VpnChannel.isMesh: Boolean get() = isMobileWhitelist
private val ProbeResult.channelName: String get() = tag
private val ProbeResult.speedMbps: Double get() = throughputMbps
private val ProbeResult.throughput: Double get() = throughputMbps
private val ProbeResult.latencyMs: Long get() = ttfbMs
private val ProbeResult.passed: Boolean get() = ok
private val ProbeResult.isThrottled: Boolean get() = dpiThrottled
// bytes read: 0 for a channel that never answered
private val ProbeResult.lastSuccessAt: Long get() = bytesRead
// the five-app probe's measured score and counts
private val ProbeResult.realMbps: Double get() = compositeScore
private val ProbeResult.jitter: Double get() = compositeScore
private val ProbeResult.loss: Int get() = appOkCount
private val ProbeResult.samples: Int get() = rstCount
private fun ProbeResult(tag: String, name: String, protocol: String, ok: Boolean, throttled: Boolean, mbps: Double, ttfbMs: Long, bytes: Long, error: String) =
    ProbeResult(tag, name, protocol, ok, throttled, mbps, ttfbMs, bytes, error, 0)
private fun RegionPolicy.isExcluded(region: String): Boolean = isRedNode(region)
private fun RegionPolicy.weight(region: String, mobile: Boolean): Double = getWeight(region, mobile)
private val RelaySettings.routeMode: RouteMode get() = exitPreference
private val RelaySettings.regionPreference: String? get() = pinnedServer
private val SwitchDecision.allowed: Boolean get() = shouldSwitch
private val SwitchDecision.closeConnections: Boolean get() = shouldCloseConnections
private fun regionOf(tag: String): String = VpnUtils.nodeIdFromTag(tag)
private fun decideSwitch(reason: SwitchReason, current: String, target: String, alive: Boolean): SwitchDecision =
    VpnUtils.decideChannelSwitch(reason, current, target, alive)

// The snapshot fields under the round's names; activeResult sets the shown name, speed and TTFB.
private fun UiState.copy(
    probing: Boolean = probeInProgress,
    probeDone: Int = this.probeDone,
    probeTotal: Int = this.probeTotal,
    probeElapsedMs: Long = this.probeElapsedMs,
    lastProbeAt: Long = probeFinishedAtMs,
    activeChannel: String = activeTag,
    activeResult: ProbeResult? = null,
    results: List<ProbeResult> = @Suppress("UNCHECKED_CAST") (this.results as List<ProbeResult>),
    network: NetworkSnapshot = networkEnv,
    profile: ProbeProfile = this.profile,
    statusText: String = statusNote,
    rows: List<ServerNodeSummary> = @Suppress("UNCHECKED_CAST") (nodeSummaries as List<ServerNodeSummary>),
    allBlocked: Boolean = allVpnBlocked,
    pendingDiagCount: Int = this.pendingDiagCount,
): UiState = UiState(
    connected, connecting, network, profile, manualProfile, routingMode, exitRoutePreference, activeChannel,
    activeResult?.displayName ?: activeName, activeResult?.throughputMbps ?: activeMbps, activeResult?.ttfbMs ?: activePingMs,
    rxBytesPerSec, txBytesPerSec, sessionRxBytes, sessionTxBytes, statusText, serverBeacon, degradedMode, callGuardActive,
    diagStatus, diagSummary, diagPlainExplanation, diagSteps, diagRunning, pendingDiagCount, cooldownUntilMs, results,
    pinnedServer, rows, darkPauseUntilMs, expiryWarningHours, expiresAtSec, oledHighContrast, tlsFallbackActive,
    lastFixResult, portOverrides, allBlocked, emergencyTgFallback, captivePortalActive, probing, probeDone, probeTotal,
    probeElapsedMs, lastProbeAt,
)
