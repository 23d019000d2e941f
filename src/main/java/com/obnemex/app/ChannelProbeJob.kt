/*
 * Runs one round of channel probing and then picks the VPN channel from the results. invoke first
 * chooses a candidate set by branch: a pinned region, cellular auto, Wi‑Fi auto, or a pool chosen
 * by exit preference. It probes every candidate at once through probeOne under one shared
 * semaphore, and widens to a fallback set when the first set gives nothing usable. All probes of
 * the round share the progress counters and the switched flag, so one probe may switch early and
 * the later ranking then keeps its choice. After probing, the round applies cooldowns, ranks the
 * healthy results, keeps or switches the channel, sets the per-app proxy groups and publishes
 * everything to AppStateHolder.
 */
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

/**
 * Holds the trigger that started the round and the manager whose transports, proxy groups and
 * mutable selection state the round reads and writes. As a suspend function of CoroutineScope, it
 * can be passed wherever such a lambda is expected.
 */
class ChannelProbeJob(
    val mode: LaunchTrigger,
    val manager: ChannelManager
) : suspend (CoroutineScope) -> Unit {

    /**
     * Each probe is launched with async in the given scope and each batch is awaited with
     * awaitAll, so a batch ends only when its slowest probe has finished or timed out. Ranking and
     * switching run only after the try block completes normally. The finally still closes the
     * progress display on exceptions or cancellation.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Background rounds stop before any probing while a call is active, so no switch can
        // interrupt the call. Rounds with any other trigger skip this check.
        if (mode == LaunchTrigger.BACKGROUND) {
            val inCall = withContext(Dispatchers.IO) { manager.isCallActive() }
            if (inCall) {
                ChannelManager.log("callGuard: blocked background switch")
                return
            }
        }
        // Network and settings are read once here, so every branch and the final verdict in this
        // round see the same snapshot.
        val network = manager.networkSource()
        val settings = manager.settingsSource()
        // hasMesh is true when at least one transport has isMobileWhitelist set. The mesh pools
        // below are chosen only when it holds, so an empty mesh set never becomes the pool.
        val hasMesh = manager.transports.any { it.isMobileWhitelist }
        // profile follows the position of the route mode unless one is forced
        val profile = manager.manualProfile ?: when (settings.exitPreference.ordinal) {
            // Ordinal 0 picks the mobile or standard family from the current network type.
            // preferLowPing then picks the LOW_PING or SPEED variant inside that family.
            0 -> if (network.isCellular) {
                if (manager.preferLowPing) ConnectionProfile.MOBILE_LOW_PING else ConnectionProfile.MOBILE_SPEED
            } else {
                if (manager.preferLowPing) ConnectionProfile.STANDARD_LOW_PING else ConnectionProfile.STANDARD_SPEED
            }
            1 -> if (manager.preferLowPing) ConnectionProfile.MOBILE_LOW_PING else ConnectionProfile.MOBILE_SPEED
            2 -> if (manager.preferLowPing) ConnectionProfile.STANDARD_LOW_PING else ConnectionProfile.STANDARD_SPEED
            else -> throw NoWhenBranchMatchedException()
        }
        // The minimum throughput passed to every probe of the round is 0.15 on cellular and 1.5
        // otherwise.
        val minSpeed = if (network.isCellular) 0.15 else 1.5
        val regions = manager.regionSource()
        // A pinned server is trimmed and lowercased, and a blank value or "auto" gives null. For
        // example, " PRG " becomes "prg", while "Auto" turns pinning off.
        val region = settings.pinnedServer
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeUnless { it.isBlank() || it == "auto" }
        // At most 10 probes run at once on cellular and 12 otherwise. Every batch in this round
        // takes permits from this one semaphore.
        val semaphore = Semaphore(if (network.isCellular) 10 else 12)
        // The first probeOne that switches early sets this flag. Its compareAndSet allows only one
        // early switch per round, and the ranking later skips its own replacement once the flag is
        // set.
        val switched = AtomicBoolean(false)
        val startedAt = System.currentTimeMillis()
        // doneCount and totalCount drive the progress shown in AppStateHolder. totalCount grows as
        // each batch is scheduled, so the total can rise during the round when a fallback batch
        // starts.
        val doneCount = AtomicInteger(0)
        val totalCount = AtomicInteger(0)
        // These timing values go to manager.probeChannel. graceMs also sets the per-probe timeout
        // inside probeOne.
        val connectMs = 1000
        val readMs = 1200
        val graceMs = 1500L
        val probeUrl = "avpn://probe/5app"
        var results: List<ProbeResult> = emptyList()

        try {
            // In the pinned-region branch, channels whose node id matches the region are probed
            // first. All other allowed channels are probed only if none of them succeeded.
            if (region != null) {
                var regionChannels = manager.transports.filter { VpnUtils.nodeIdFromTag(it.tag) == region }
                // When no tag maps to the region, only "prg" gets a second lookup through
                // prgChannels. Any other region gets an empty pinned set and goes straight to the
                // fallback.
                if (regionChannels.isEmpty()) {
                    regionChannels = if (region == "prg") {
                        manager.transports.filter { ChannelManager.prgChannels.contains(it.tag) }
                    } else {
                        emptyList()
                    }
                }
                // On cellular, tags in mobileUnsupported are dropped. If that leaves nothing, the
                // unfiltered region list is probed anyway, so the pinned region is still tried.
                val usable = regionChannels.filter {
                    !network.isCellular || !ChannelManager.mobileUnsupported.contains(it.tag)
                }
                val pinned = if (usable.isEmpty()) regionChannels else usable
                recordScheduled(totalCount, doneCount, startedAt, pinned)
                val pinnedResults = pinned.map { channel ->
                    scope.async {
                        probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                            semaphore, region, probeUrl, switched, doneCount, totalCount)
                    }
                }.awaitAll()
                // If any pinned result is ok, the round stays within the pinned region, and
                // results holds only the pinned channels.
                if (pinnedResults.any { it.ok }) {
                    results = pinnedResults
                    ChannelManager.log(
                        "pinnedNode($region: ${pinnedResults.count { it.ok }}/${pinnedResults.size} ok)"
                    )
                } else {
                    // The fallback probes every transport not yet probed, again skipping
                    // mobileUnsupported tags on cellular. The failed pinned results stay in
                    // results, so they still take part in the cooldown handling.
                    val probedNames = pinnedResults.map { it.tag }.toSet()
                    val rest = manager.transports.filter {
                        !probedNames.contains(it.tag) &&
                            (!network.isCellular || !ChannelManager.mobileUnsupported.contains(it.tag))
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
                            "${fallbackResults.count { it.ok }}/${fallbackResults.size})"
                    )
                }
            } else if (network.isCellular && settings.exitPreference == ExitRoutePreference.AUTO && manager.manualProfile == null) {
                // This is the cellular auto branch: no pinned region and no manual profile. The
                // last good cellular channel goes first only if it is direct EU and supported on
                // mobile; mobileEuPriority follows. distinct removes a repeat, such as a last good
                // tag that is also in the priority list.
                val lastGood = manager.lastGood.forNetwork(true)
                val pinnedName = lastGood.takeIf {
                    ChannelManager.isDirectEu(it) && !ChannelManager.mobileUnsupported.contains(it)
                } ?: ""
                val preferred = buildList {
                    if (!pinnedName.isBlank()) {
                        add(pinnedName)
                    }
                    addAll(ChannelManager.mobileEuPriority)
                }.distinct()
                // mapNotNull drops names with no matching transport and keeps the priority order.
                // Every other direct EU transport is appended after them, and the seen set keeps
                // only the first copy of each tag.
                val byPreference = preferred.mapNotNull { name -> manager.transports.firstOrNull { it.tag == name } }
                val directEu = manager.transports.filter {
                    ChannelManager.isDirectEu(it.tag) && !ChannelManager.mobileUnsupported.contains(it.tag)
                }
                val seen = HashSet<String>()
                val euCandidates = (byPreference + directEu).filter { seen.add(it.tag) }
                recordScheduled(totalCount, doneCount, startedAt, euCandidates)
                val euResults = euCandidates.map { channel ->
                    scope.async {
                        probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                            semaphore, region, probeUrl, switched, doneCount, totalCount)
                    }
                }.awaitAll()
                // Success here needs an ok result of at least 1.5 Mbps. A single ok result at 1.2
                // Mbps still starts the rescue batch.
                val fast = euResults.filter { it.ok && it.throughputMbps >= 1.5 }
                if (fast.isNotEmpty()) {
                    results = euResults
                    val top = fast.maxByOrNull { it.throughputMbps }
                    ChannelManager.log(
                        "mobDirectEu(${fast.size}/${euResults.size} ok, top=${top?.tag} " +
                            String.format("%.1f", top?.throughputMbps ?: 0.0) + "Mbps)"
                    )
                } else {
                    // The rescue list starts with the last good cellular channel, but only when it
                    // is not direct EU and is supported on mobile. mobileYcPriority follows, and
                    // at most 8 matching transports are probed.
                    val lastGoodRescue = manager.lastGood.forNetwork(true)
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
                        .mapNotNull { name -> manager.transports.firstOrNull { it.tag == name } }
                        .take(8)
                    recordScheduled(totalCount, doneCount, startedAt, rescueCandidates)
                    val rescueResults = rescueCandidates.map { channel ->
                        scope.async {
                            probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                                semaphore, region, probeUrl, switched, doneCount, totalCount)
                        }
                    }.awaitAll()
                    // Both batches stay in results, so failed EU channels can still get cooldowns
                    // and the final ranking sees every probed channel.
                    results = euResults + rescueResults
                    ChannelManager.log(
                        "mobYcRescue(eu=${fast.size}/${euResults.size}, yc=" +
                            "${rescueResults.count { it.ok }}/${rescueResults.size})"
                    )
                }
            } else if (!network.isCellular && manager.manualProfile == null && settings.exitPreference == ExitRoutePreference.AUTO) {
                // This is the Wi‑Fi auto branch. The burn check is keyed by the network's
                // groupKey. ycBurnSince is shared manager state that this branch both reads and
                // resets.
                val networkId = network.groupKey()
                val now = System.currentTimeMillis()
                val burned = manager.isYcBurned(networkId)
                // while the burn window lasts only the YC channels are probed
                if (burned && (manager.ycBurnSince == 0L || now - manager.ycBurnSince < 1200000L)) {
                    // The window starts at the first burned round. With ycBurnSince at 0 it is set
                    // to now, and burned rounds within 1200000 ms (20 minutes) of it probe YC
                    // only. Once that time has passed, the else branch runs and the window starts
                    // over.
                    if (manager.ycBurnSince == 0L) {
                        manager.ycBurnSince = now
                    }
                    val ycChannels = manager.transports.filter { ChannelManager.isYc(it.tag) }
                    recordScheduled(totalCount, doneCount, startedAt, ycChannels)
                    val ycResults = ycChannels.map { channel ->
                        scope.async {
                            probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                                semaphore, region, probeUrl, switched, doneCount, totalCount)
                        }
                    }.awaitAll()
                    results = ycResults
                    ChannelManager.log(
                        "wifiYcDirectSkip(burned, yc=${ycResults.count { it.ok }}/${ycResults.size})"
                    )
                } else {
                    // Resetting ycBurnSince here means a later burned round starts a new 20-minute
                    // YC-only window counted from this round.
                    manager.ycBurnSince = now
                    val lastGood = manager.lastGood.forNetwork(false)
                    // A last good channel that is YC is not pinned. The preferred list is the last
                    // good non-YC channel followed by wifiPriority, and YC tags are filtered out
                    // again at lookup.
                    val pinnedName = (if (ChannelManager.isYc(lastGood)) null else lastGood) ?: ""
                    val preferred = buildList {
                        if (!pinnedName.isBlank()) {
                            add(pinnedName)
                        }
                        addAll(ChannelManager.wifiPriority)
                    }.distinct()
                    val byPreference = preferred.mapNotNull { name ->
                        manager.transports.firstOrNull { it.tag == name && !ChannelManager.isYc(it.tag) }
                    }
                    // Direct EU transports are appended after the preferred ones. The seen set
                    // then removes duplicates by tag, and the first copy wins.
                    val directEu = manager.transports.filter { ChannelManager.isDirectEu(it.tag) }
                    val seen = HashSet<String>()
                    val nonYcCandidates = (byPreference + directEu).filter { seen.add(it.tag) }
                    recordScheduled(totalCount, doneCount, startedAt, nonYcCandidates)
                    val nonYcResults = nonYcCandidates.map { channel ->
                        scope.async {
                            probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                                semaphore, region, probeUrl, switched, doneCount, totalCount)
                        }
                    }.awaitAll()
                    // As on cellular, only an ok result of at least 1.5 Mbps counts as success.
                    // Otherwise every YC transport is probed as a fallback.
                    val fast = nonYcResults.filter { it.ok && it.throughputMbps >= 1.5 }
                    if (fast.isNotEmpty()) {
                        results = nonYcResults
                        ChannelManager.log("wifiNonYc(${fast.size}/${nonYcResults.size} ok)")
                    } else {
                        val ycChannels = manager.transports.filter { ChannelManager.isYc(it.tag) }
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
                                "${ycResults.count { it.ok }}/${ycResults.size})"
                        )
                    }
                }
            } else {
                // This branch runs when a manual profile is set or the exit preference is not
                // AUTO. The pool is the mesh transports for FORCE_RU_MESH or a mesh-preferring
                // profile, and the non-mesh transports otherwise. FORCE_RU_MESH with no mesh
                // transport ends up with the non-mesh pool.
                val pool = if (settings.exitPreference == ExitRoutePreference.FORCE_RU_MESH && hasMesh) {
                    manager.transports.filter { it.isMobileWhitelist }
                } else if (settings.exitPreference == ExitRoutePreference.FORCE_DIRECT) {
                    manager.transports.filter { !it.isMobileWhitelist }
                } else if (profile.prefersMesh && hasMesh) {
                    manager.transports.filter { it.isMobileWhitelist }
                } else {
                    manager.transports.filter { !it.isMobileWhitelist }
                }
                recordScheduled(totalCount, doneCount, startedAt, pool)
                results = pool.map { channel ->
                    scope.async {
                        probeOne(minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel,
                            semaphore, region, probeUrl, switched, doneCount, totalCount)
                    }
                }.awaitAll()
                // The search widens only when no pool result is ok and some transports were left
                // out. The rest batch then probes every other transport, with no filter for
                // network type.
                if (!results.any { it.ok } && pool.size < manager.transports.size) {
                    val probedNames = pool.map { it.tag }.toSet()
                    val rest = manager.transports.filter { !probedNames.contains(it.tag) }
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
            // This runs even when probing throws or is cancelled. Elapsed time is at least 100 ms.
            // The final count is the larger of scheduled and done, so the shown done and total
            // match at the end.
            val elapsedMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(100L)
            val probed = maxOf(totalCount.get(), doneCount.get())
            AppStateHolder.sharedState.update { finishProgress(probed, elapsedMs, it) }
        }

        val now = System.currentTimeMillis()
        val okCount = results.count { it.ok }
        for (result in results) {
            // throttled or never reached channels cool down while others work
            if (result.dpiThrottled || (!result.ok && result.bytesRead == 0L)) {
                // Cooldowns are added only when at least one channel succeeded. With 3 of 5 ok, a
                // throttled or zero-byte result gets now + 900000 ms (15 minutes). With 0 ok, no
                // cooldown is added, so every channel stays eligible.
                if (okCount > 0) {
                    manager.cooldownUntil[result.tag] = now + 900000L
                }
            }
        }
        // Expired entries are removed before filtering, so a tag whose cooldown has ended counts
        // again in this round.
        manager.cooldownUntil.entries.removeIf { it.value <= now }
        // Healthy means ok and not cooling down, which also leaves out an ok result that was just
        // marked dpiThrottled. If nothing is left, any result that read bytes is accepted as a
        // last resort.
        var healthy = results.filter { it.ok && (manager.cooldownUntil[it.tag] ?: 0L) <= now }
        if (healthy.isEmpty()) {
            healthy = results.filter { it.bytesRead > 0L }
        }
        // When no channel is healthy, each failed zero-byte result whose tag is in
        // repairableChannels gets a repair request.
        if (healthy.isEmpty()) {
            for (result in results) {
                if (!result.ok && result.bytesRead == 0L &&
                    ChannelManager.repairableChannels.contains(result.tag)
                ) {
                    manager.requestRepair(result.tag)
                }
            }
        }
        // The verdict is checked in order. An offline network wins first, and any healthy channel
        // gives clean. Otherwise a 2000 ms TCP check to a fixed address on port 443 gives dpi_l7
        // when tcpProbe returns true and whitelist_l3 when it returns false.
        val verdict = if (network.blockingLevel == "offline") {
            "offline"
        } else if (healthy.isNotEmpty()) {
            "clean"
        } else if (manager.tcpProbe("203.0.113.10", 443, 2000)) {
            "dpi_l7"
        } else {
            "whitelist_l3"
        }
        val verdictNetwork = NetworkEnvInfo.withBlockingLevel(network, verdict)
        val mobile = network.isCellular
        // With a pinned region, the healthy list is used as it is. Otherwise filterForMode narrows
        // it by exit preference, manual profile and network type.
        var ranked = if (region != null) {
            healthy
        } else {
            ChannelManager.filterForMode(healthy, settings.exitPreference, manager.manualProfile, mobile, region)
        }
        // Each narrowing step below is kept only if it leaves at least one result. So neither the
        // region filter nor the red-node filter can empty the ranking on its own.
        if (region != null) {
            val inRegion = ranked.filter {
                VpnUtils.nodeIdFromTag(it.tag) == region ||
                    (region == "prg" && ChannelManager.prgChannels.contains(it.tag))
            }
            if (inRegion.isNotEmpty()) {
                ranked = inRegion
            }
        } else {
            val allowed = ranked.filter { !regions.isRedNode(VpnUtils.nodeIdFromTag(it.tag)) }
            if (allowed.isNotEmpty()) {
                ranked = allowed
            }
        }

        var best: ProbeResult? = null
        var reasonText = "keep"
        if (ranked.isNotEmpty()) {
            // Bias lookups use the group key with a "cell:" prefix rewritten to "cellular:".
            val networkKey = network.groupKey().replace("cell:", "cellular:")
            // Results are sorted by score, highest first. excludedTags and availableTags are set
            // from this full order before the keep-or-switch decision.
            val sorted = ranked.sortedWith(
                compareByDescending<ProbeResult> { score(regions, mobile, manager, networkKey, it) }
            )
            manager.excludedTags = sorted.map { it.tag }.toSet()
            manager.availableTags = sorted.map { it.tag }
            // Latency-first profiles take the lowest TTFB and break ties by factor-weighted
            // throughput. Other profiles take the top score.
            var candidate = if (profile.latencyFirst) {
                ranked.minWith(
                    compareBy<ProbeResult> { it.ttfbMs }
                        .thenByDescending { ChannelManager.channelFactor(it.tag, mobile) * it.throughputMbps }
                )
            } else {
                sorted.first()
            }
            // current is the active channel only if it survived ranking. The comparison runs only
            // when current exists, the candidate differs from it, and no probe switched early in
            // this round.
            val current = ranked.firstOrNull { it.tag == manager.activeTag }
            val alreadySwitched = switched.get()
            if (current != null && current.tag != candidate.tag && !alreadySwitched) {
                // Degraded needs a tracked speed of at least 4.0. With currentSpeed 10 and a probe
                // of 4.0, 4.0 < 4.5, so the channel is degraded. With currentSpeed 3 it is never
                // degraded.
                val degraded = manager.currentSpeed >= 4.0 && current.throughputMbps < manager.currentSpeed * 0.45
                // On cellular, faster is forced false when all of these hold: the active tag is
                // yc-tuic or yc-hy2, it measures at least 0.15, and the candidate is below 0.5 and
                // less than 0.35 faster. Otherwise latency-first needs a candidate TTFB at most
                // 80% of the current one, such as 160 vs 200 ms. Other profiles need a score at
                // least 1.2 times the current one.
                val faster = if (!mobile || !listOf("yc-tuic", "yc-hy2").contains(current.tag) ||
                    !(candidate.throughputMbps < 0.5) || !(current.throughputMbps >= 0.15) ||
                    !(candidate.throughputMbps - current.throughputMbps < 0.35)
                ) {
                    if (profile.latencyFirst) {
                        candidate.ttfbMs <= current.ttfbMs * 0.8
                    } else {
                        score(regions, mobile, manager, networkKey, candidate) >=
                            score(regions, mobile, manager, networkKey, current) * 1.2
                    }
                } else {
                    false
                }
                // Degraded takes precedence over faster for the reason text. When neither holds,
                // the current channel is kept as the candidate.
                if (degraded) {
                    reasonText = "degraded(" + String.format("%.1f", current.throughputMbps) + "<45% of " +
                        String.format("%.1f", manager.currentSpeed) + ")"
                } else if (faster) {
                    reasonText = "faster(" + String.format("%.1f", candidate.throughputMbps) + " vs " +
                        String.format("%.1f", current.throughputMbps) + ")"
                } else {
                    candidate = current
                    reasonText = "keep"
                }
            } else {
                // Without a comparison, the reason is init when no channel is active and recover
                // otherwise. The candidate stays as chosen.
                reasonText = if (manager.activeTag.length == 0) "init" else "recover"
            }
            best = candidate
        }

        var standby = false
        val chosen = best
        if (chosen != null) {
            val selected = manager.activeTag
            val selectedResult = results.firstOrNull { it.tag == selected }
            // alive is true when no channel is active. Otherwise it comes from the active
            // channel's result (ok, or any bytes read), or from healthCheck when the active
            // channel was not probed this round.
            val alive = if (selected.length == 0) {
                true
            } else if (selectedResult != null) {
                selectedResult.ok || selectedResult.bytesRead > 0L
            } else {
                manager.healthCheck.isAlive()
            }
            var callBlocked = false
            // A second call check runs after probing, but only for background rounds with a live
            // channel. A dead channel is replaced even during a call.
            if (mode == LaunchTrigger.BACKGROUND && alive) {
                callBlocked = withContext(Dispatchers.IO) { manager.isCallActive() }
            }
            if (callBlocked) {
                ChannelManager.log(
                    "callGuard: skipped post-probe background switch ($selected -> ${chosen.tag})"
                )
            } else {
                // selectProxy runs inside the condition, so vpn-auto is already on prg-standby
                // when this yields it. standby = true makes the later select be skipped.
                val target = if (region == "prg" && VpnUtils.nodeIdFromTag(chosen.tag) != "prg" &&
                    manager.selectProxy("vpn-auto", "prg-standby")
                ) {
                    // standby becomes true only after selectProxy succeeds. That happens only for
                    // a "prg" pin whose chosen channel lies outside prg.
                    standby = true
                    "prg-standby"
                } else {
                    chosen.tag
                }
                // Staying on the same channel blends the tracked speed. A tracked 10 and a probe
                // of 4 give 4*0.35 + 10*0.65 = 7.9. A tracked value of 0 or less is replaced by
                // the probe.
                if (target == selected && selected.length != 0) {
                    manager.currentSpeed = if (manager.currentSpeed <= 0.0) {
                        chosen.throughputMbps
                    } else {
                        chosen.throughputMbps * 0.35 + manager.currentSpeed * 0.65
                    }
                    manager.lastGood.record(network.groupKey(), network.isCellular, chosen.tag)
                    ChannelManager.log(
                        "stay ${chosen.tag} " + String.format("%.1f", chosen.throughputMbps) +
                            "Mbps ${chosen.ttfbMs}ms [${network.blockingLevel}]"
                    )
                } else {
                    // The reason is chosen in order: no active channel, then a manual trigger,
                    // then a dead channel, then a degraded reason text. Anything else is a
                    // background optimization.
                    val reason = if (selected.length == 0) {
                        RecoveryReason.INITIAL
                    } else if (mode == LaunchTrigger.MANUAL) {
                        RecoveryReason.MANUAL
                    } else if (!alive) {
                        RecoveryReason.DEAD_CHANNEL
                    } else if (reasonText.startsWith("degraded(")) {
                        RecoveryReason.DEGRADED_ALIVE
                    } else {
                        RecoveryReason.BACKGROUND_OPTIMIZE
                    }
                    val decision = VpnUtils.decideChannelSwitch(reason, selected, target, alive)
                    // The proxy group is switched only when decideChannelSwitch allows it. With
                    // standby the group is already set, so selectProxy is not called again.
                    // activeTag, speed and last good change only after a successful switch.
                    if (decision.shouldSwitch && (standby || manager.selectProxy("vpn-auto", target))) {
                        // markLeftChannel runs for non-manual switches away from a non-blank
                        // channel.
                        if (!selected.isBlank() && selected != target && mode != LaunchTrigger.MANUAL) {
                            manager.markLeftChannel()
                        }
                        manager.activeTag = target
                        manager.currentSpeed = chosen.throughputMbps
                        if (decision.shouldCloseConnections) {
                            manager.closeAllConnections()
                        }
                        manager.lastGood.record(network.groupKey(), network.isCellular, target)
                        ChannelManager.log(
                            "switch($reasonText, close=${decision.shouldCloseConnections}) -> $target " +
                                String.format("%.1f", chosen.throughputMbps) +
                                "Mbps ${chosen.ttfbMs}ms [${network.blockingLevel}]"
                        )
                    } else if (decision.shouldSwitch) {
                        // When selectProxy fails, activeTag and speed stay as they were and the
                        // failure is only logged.
                        ChannelManager.log("clashSwitchFail($target)")
                    }
                }
                // slowMobile is true on cellular when the chosen throughput is below 0.5 Mbps.
                val slowMobile = network.isCellular && chosen.throughputMbps < 0.5
                AppStateHolder.updateState(SettingUpdater(1, slowMobile))
                val stats = manager.stats
                // Stats are recorded for every ranked result, not only the chosen one, and saved
                // once after the loop.
                if (stats != null) {
                    val networkType = network.transportType
                    // The operator falls back to the blocking-level string when the carrier name
                    // is blank.
                    val operator = if (network.carrierName.isBlank()) network.blockingLevel else network.carrierName
                    for (result in ranked) {
                        // A measured compositeScore is preferred. Otherwise the factor-weighted probe
                        // speed is recorded.
                        val speed = result.compositeScore.takeIf { it > 0.0 }
                            ?: (ChannelManager.channelFactor(result.tag, mobile) * result.throughputMbps)
                        stats.record(networkType, operator, result.tag, speed)
                    }
                    stats.save()
                }
                // With standby, each per-app group goes to a prg standby target. Otherwise each
                // picker gets the ranked list and the active tag, which is either the one just
                // selected or the one kept.
                val udpTarget = if (standby) {
                    "prg-standby-udp"
                } else {
                    manager.pickUdp(ranked, manager.activeTag, network.isCellular)
                }
                manager.selectProxy("udp-auto", udpTarget)
                manager.selectProxy(
                    "tg-auto",
                    if (standby) "prg-standby" else manager.pickTelegram(ranked, manager.activeTag, network.isCellular)
                )
                manager.selectProxy(
                    "yt-auto",
                    if (standby) "prg-standby" else manager.pickYoutube(ranked, manager.activeTag, network.isCellular)
                )
                // The AI pool is built from the healthy results, not from the region-narrowed
                // ranking.
                val aiPool = ChannelManager.aiCandidates(healthy, mobile, region, settings.exitPreference)
                manager.selectProxy(
                    "ai-auto",
                    if (standby) "prg-standby" else manager.pickAi(aiPool, manager.activeTag)
                )
                manager.saveSelection()
                // onSelected is skipped when no channel is active, or on cellular when the active
                // tag is in mobileUnsupported.
                if (!manager.activeTag.isBlank() &&
                    (!network.isCellular || !ChannelManager.mobileUnsupported.contains(manager.activeTag))
                ) {
                    manager.onSelected(network.isCellular, manager.activeTag)
                }
            }
        } else {
            // With no ranked channel, nothing is switched and no per-app group is changed here.
            ChannelManager.log("noHealthy [${network.blockingLevel}] ok=0/${results.size}")
        }

        // allBlocked requires no healthy channel on a network not marked offline. Only then is the
        // tg-auto group pointed at tg-emergency.
        val allBlocked = healthy.isEmpty() && network.blockingLevel != "offline"
        val emergencySwitched = if (allBlocked) {
            val switchedToEmergency = manager.selectProxy("tg-auto", "tg-emergency")
            ChannelManager.log("allVpnBlocked -> tg-emergency(switched=$switchedToEmergency)")
            switchedToEmergency
        } else {
            false
        }
        // The shown result is the active channel's result from this round, or the chosen best when
        // the active channel was not probed. The shown name falls back to the best tag when
        // nothing is active.
        val shown = results.firstOrNull { it.tag == manager.activeTag } ?: best
        var shownName = manager.activeTag
        if (shownName.length == 0) {
            shownName = best?.tag ?: ""
        }
        // The status text is chosen in order: emergency switched, all blocked, shown result ok,
        // then by verdict, and otherwise a default.
        val statusText = if (allBlocked && emergencySwitched) {
            "\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043f\u043e\u0440\u0442\u044b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u2014 \u0432\u043a\u043b\u044e\u0447\u0451\u043d \u0440\u0435\u0437\u0435\u0440\u0432 Telegram"
        } else if (allBlocked) {
            "\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043a\u0430\u043d\u0430\u043b\u044b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u2014 \u043f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0435 \u043f\u043e\u0440\u0442\u044b..."
        } else if (shown != null && shown.ok) {
            "\u0420\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u043e"
        } else if (verdict == "dpi_l7") {
            "\u041d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u043a\u0430\u043d\u0430\u043b \u0441\u0435\u0442\u0438 \u2014 \u043d\u0430\u0436\u043c\u0438 \u00ab\u0422\u0435\u0441\u0442: \u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439\u00bb"
        } else if (verdict == "whitelist_l3") {
            "\u041d\u0443\u0436\u0435\u043d \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 RU-\u043c\u043e\u0441\u0442 \u2014 \u043d\u0430\u0436\u043c\u0438 \u00ab\u0422\u0435\u0441\u0442: \u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439\u00bb"
        } else {
            "\u041f\u043e\u0434\u0431\u0438\u0440\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0438\u0439 \u043a\u0430\u043d\u0430\u043b..."
        }
        // A single state update publishes the name, the shown result, all results, the network
        // with the verdict as its blocking level, the profile, the status and the node rows.
        val rows = ChannelManager.buildRows(results, regions)
        AppStateHolder.sharedState.update {
            it.copy(
                activeTag = shownName,
                activeResult = shown,
                results = results,
                networkEnv = verdictNetwork,
                profile = profile,
                statusNote = statusText,
                nodeSummaries = rows,
                allVpnBlocked = allBlocked,
            )
        }
        // The listener receives the same name and result as the published state.
        manager.listener.onChannelChanged(shownName, shown)
        // Queued reports are sent only when some channel is healthy and pendingReportCount is
        // positive.
        if (healthy.isEmpty() || manager.pendingReportCount().toInt() <= 0) {
            return
        }
        val context: Context = manager.context
        // Reports are sent on the IO dispatcher. The pending count in state is updated only when
        // at least one report was sent.
        val (sent, queued) = withContext(Dispatchers.IO) { sendPendingReports(context, true) }
        if (sent > 0) {
            AppStateHolder.sharedState.update { it.copy(pendingDiagCount = queued) }
        }
    }
    /** One round in its own scope: returns when every probe of the round has finished. */
    suspend fun run() = coroutineScope { invoke(this) }


    /**
     * These are static helpers shared by all probes of a round. The round's state travels as
     * parameters rather than fields.
     */
    companion object {

        /**
         * probeOne for the probe wrappers, which pass the round's semaphore untyped.
         */
        @JvmStatic
        suspend fun runProbe(
            minSpeed: Double,
            connectMs: Int,
            readMs: Int,
            startedAt: Long,
            graceMs: Long,
            network: NetworkEnvInfo,
            manager: ChannelManager,
            channel: TransportSpec,
            semaphore: Any,
            region: String?,
            probeUrl: String,
            switched: AtomicBoolean,
            doneCount: AtomicInteger,
            totalCount: AtomicInteger,
        ): ProbeResult = probeOne(
            minSpeed, connectMs, readMs, startedAt, graceMs, network, manager, channel, semaphore as Semaphore, region, probeUrl,
            switched, doneCount, totalCount,
        )

        /**
         * Marks probing as running with the given counts. It is called after each finished probe
         * and for each scheduled batch.
         */
        private fun recordProgress(done: Int, total: Int, elapsedMs: Long, state: VpnStateSnapshot): VpnStateSnapshot =
            state.copy(probeInProgress = true, probeDone = done, probeTotal = total, probeElapsedMs = elapsedMs)

        /**
         * Closes the progress display: done and total are both set to probed, and the finish time
         * is stamped.
         */
        private fun finishProgress(probed: Int, elapsedMs: Long, state: VpnStateSnapshot): VpnStateSnapshot =
            state.copy(
                probeInProgress = false,
                probeDone = probed,
                probeTotal = probed,
                probeElapsedMs = elapsedMs,
                probeFinishedAtMs = System.currentTimeMillis()
            )

        // probes one channel under the semaphore and switches right away on the first good result
        private suspend fun probeOne(
            minSpeed: Double,
            connectMs: Int,
            readMs: Int,
            startedAt: Long,
            graceMs: Long,
            network: NetworkEnvInfo,
            manager: ChannelManager,
            channel: TransportSpec,
            semaphore: Semaphore,
            region: String?,
            probeUrl: String,
            switched: AtomicBoolean,
            doneCount: AtomicInteger,
            totalCount: AtomicInteger
        ): ProbeResult {
            // A probe that throws still passes through finally, so the done count rises and
            // progress updates even on failure. The exception then reaches awaitAll.
            val result = try {
                semaphore.withPermit {
                    // The timeout wraps only the probe, not the wait for a permit, so each probe
                    // gets graceMs + 1500 = 3000 ms once it starts. On timeout it yields a failed
                    // result with zero speed and zero bytesRead.
                    withTimeoutOrNull(graceMs + 1500L) {
                        manager.probeChannel(channel, minSpeed, connectMs, readMs, graceMs, network, probeUrl)
                    } ?: ProbeResult(
                        channel.tag, channel.displayName, channel.protocol, false, false, 0.0, 0L, 0L,
                        "\u0442\u0430\u0439\u043c\u0430\u0443\u0442", 0
                    )
                }
            } finally {
                // total is kept at least as large as done, so progress never shows more done than
                // total when the counters race.
                val done = doneCount.incrementAndGet()
                val total = maxOf(totalCount.get(), done)
                val elapsedMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                AppStateHolder.sharedState.update { recordProgress(done, total, elapsedMs, it) }
            }
            // The region check matches the pinned-region rule in invoke. Any region passes when
            // none is pinned, otherwise node ids must be equal, and for prg membership in
            // prgChannels also counts.
            val regionMatches = if (region == null) {
                true
            } else if (region != "prg") {
                VpnUtils.nodeIdFromTag(result.tag) == region
            } else {
                VpnUtils.nodeIdFromTag(result.tag) == "prg" || ChannelManager.prgChannels.contains(result.tag)
            }
            // An early switch needs an ok result in the region and, on cellular, a tag outside
            // noFastSwitchOnMobile.
            if (result.ok && regionMatches &&
                (!network.isCellular || !ChannelManager.noFastSwitchOnMobile.contains(result.tag))
            ) {
                // The probe returns without switching when the displayed speed is above 0.5 with a
                // channel active, or when another probe has already claimed the switch.
                // compareAndSet is evaluated only if the first test fails, so the probe that
                // switches sets the flag once per round.
                if (AppStateHolder.sharedState.value.activeMbps > 0.5 && manager.activeTag.length > 0 ||
                    !switched.compareAndSet(false, true)
                ) {
                    return result
                }
                // The previous tag and speed are read before selectProxy, so the reason below
                // describes the channel being left.
                val previous = manager.activeTag
                val previousSpeed = AppStateHolder.sharedState.value.activeMbps
                // Only a successful selectProxy commits the switch. activeTag and the udp, tg and
                // ai groups then follow the new channel.
                if (manager.selectProxy("vpn-auto", result.tag)) {
                    manager.activeTag = result.tag
                    manager.selectProxy("udp-auto", manager.udpChannelFor(result.tag, network.isCellular))
                    manager.selectProxy("tg-auto", manager.tgChannelFor(result.tag, network.isCellular))
                    manager.selectProxy("ai-auto", result.tag)
                    // The old channel counts as alive when no channel was active or the displayed
                    // speed was above 0.2. A previous speed of 0.1 gives DEAD_CHANNEL.
                    val alive = previous.isBlank() || previousSpeed > 0.2
                    val reason = if (previous.isBlank()) {
                        RecoveryReason.INITIAL
                    } else if (alive) {
                        RecoveryReason.DEGRADED_ALIVE
                    } else {
                        RecoveryReason.DEAD_CHANNEL
                    }
                    // Only the close decision is used here, because the switch has already
                    // happened.
                    if (VpnUtils.decideChannelSwitch(reason, previous, result.tag, alive).shouldCloseConnections) {
                        manager.closeAllConnections()
                    }
                    // State and listener are updated right away, so the new channel shows before
                    // the round ends. If selectProxy fails, the result is returned with no change.
                    AppStateHolder.sharedState.update { it.copy(activeTag = result.tag) }
                    manager.listener.onChannelChanged(result.tag, result)
                    return result
                }
            }
            return result
        }

        /**
         * Adds the batch size to the total before the batch's probes start, and an empty batch
         * changes nothing. done is read separately, so it is a snapshot that running probes may
         * already have passed.
         */
        private fun recordScheduled(
            totalCount: AtomicInteger,
            doneCount: AtomicInteger,
            startedAt: Long,
            scheduled: List<TransportSpec>
        ) {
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
            regions: RoutingPolicy,
            mobile: Boolean,
            manager: ChannelManager,
            networkKey: String,
            result: ProbeResult
        ): Double {
            // The score combines the region weight of the tag's node, the learned bias for this
            // network key and the channel factor.
            val regionWeight = regions.getWeight(VpnUtils.nodeIdFromTag(result.tag), mobile)
            val name = result.tag
            val bias = manager.channelBias.factor(networkKey, name).toDouble()
            val weight = ChannelManager.channelFactor(name, mobile) * regionWeight * bias
            // compositeScore receives the raw measurements together with regionWeight and bias. A
            // result whose own compositeScore is 0 is scored as throughput times weight: 5 Mbps
            // with weight 0.8 gives 4.0, whatever the composite value.
            val composite = ChannelManager.compositeScore(
                result.tag, result.compositeScore, result.appOkCount, result.ttfbMs, result.throughputMbps, result.rstCount,
                mobile, regionWeight, bias
            )
            // `!(x > 0.0)` is also true for NaN, so a NaN composite or compositeScore falls back to raw
            // throughput times the combined weight.
            return if (!(composite > 0.0) || !(result.compositeScore > 0.0)) result.throughputMbps * weight else composite
        }
    }
}

// copy() with named fields for the round; activeResult sets the shown name, speed and TTFB.
private fun VpnStateSnapshot.copy(
    probeInProgress: Boolean = this.probeInProgress,
    probeDone: Int = this.probeDone,
    probeTotal: Int = this.probeTotal,
    probeElapsedMs: Long = this.probeElapsedMs,
    probeFinishedAtMs: Long = this.probeFinishedAtMs,
    activeTag: String = this.activeTag,
    activeResult: ProbeResult? = null,
    results: List<ProbeResult> = @Suppress("UNCHECKED_CAST") (this.results as List<ProbeResult>),
    networkEnv: NetworkEnvInfo = this.networkEnv,
    profile: ConnectionProfile = this.profile,
    statusNote: String = this.statusNote,
    nodeSummaries: List<ServerNodeSummary> = @Suppress("UNCHECKED_CAST") (this.nodeSummaries as List<ServerNodeSummary>),
    allVpnBlocked: Boolean = this.allVpnBlocked,
    pendingDiagCount: Int = this.pendingDiagCount,
): VpnStateSnapshot = VpnStateSnapshot(
    connected, connecting, networkEnv, profile, manualProfile, routingMode, exitRoutePreference, activeTag,
    activeResult?.displayName ?: activeName, activeResult?.throughputMbps ?: activeMbps, activeResult?.ttfbMs ?: activePingMs,
    rxBytesPerSec, txBytesPerSec, sessionRxBytes, sessionTxBytes, statusNote, serverBeacon, degradedMode, callGuardActive,
    diagStatus, diagSummary, diagPlainExplanation, diagSteps, diagRunning, pendingDiagCount, cooldownUntilMs, results,
    pinnedServer, nodeSummaries, darkPauseUntilMs, expiryWarningHours, expiresAtSec, oledHighContrast, tlsFallbackActive,
    lastFixResult, portOverrides, allVpnBlocked, emergencyTgFallback, captivePortalActive, probeInProgress, probeDone, probeTotal,
    probeElapsedMs, probeFinishedAtMs,
)
