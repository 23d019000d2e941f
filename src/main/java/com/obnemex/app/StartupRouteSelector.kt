/*
 * Runs once at startup to pick the active transport tag before the first probe cycle. It reads
 * settings from the router, clears cooldowns, flushes connections and DNS, and reduces the pinned
 * server to a lowercase value or null. Off cellular with AUTO exit preference, handleLockedAuto
 * moves an LTE active tag to a non-LTE transport. On cellular, handleAutoSelection picks an
 * LTE-oriented tag. Both paths set router.activeTag, derive the UDP, TG and YT tags, call
 * switchAutoTags, close connections and log the transition. router.runProbeCycle runs afterwards
 * on every path.
 */
package com.obnemex.app

import com.obnemex.app.NetworkInfoProvider
import java.util.Locale

internal class StartupRouteSelector(
    private val router: ChannelManager,
    private val network: NetworkEnvInfo,
) {
    suspend fun run() {
        val settings = router.settingsSource()
        router.cooldownUntil.clear()
        router.flushConnectionsAndDns()
        // The value is null when pinnedServer is null or blank, or trims to "auto" in any case;
        // for example, " Auto " becomes null.
        val locked = settings.pinnedServer?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotBlank() && it != "auto" }
        // handleAutoSelection runs only when handleLockedAuto returns false and the network is
        // cellular. runProbeCycle runs in every case.
        if (!handleLockedAuto(locked, settings)) {
            if (network.isCellular()) {
                handleAutoSelection(locked, settings)
            }
        }
        router.runProbeCycle(LaunchTrigger.STARTUP)
    }

    private fun handleLockedAuto(locked: String?, settings: RelaySettings): Boolean {
        // Returning false lets run fall through to handleAutoSelection, which then runs only on
        // cellular.
        if (locked == "yc" || network.isCellular() || settings.exitPreference != ExitRoutePreference.AUTO) return false
        // If the active tag is not LTE there is nothing to move off. Returning true also stops
        // auto selection in run.
        if (!ChannelManager.isLteTag(router.activeTag)) return true
        // Known exits first, then any excluded tag, then any tag that is not auto-eligible
        val primary = router.transports.firstOrNull { it.tag == "prg-reality" }
            ?: router.transports.firstOrNull { it.tag == "exit-hy2" }
            ?: router.transports.firstOrNull { it.tag == "exit-tuic" }
            ?: router.transports.firstOrNull { NetworkInfoProvider.isExcludedTag(it.tag) }
            ?: router.transports.firstOrNull { !ChannelManager.isLteTag(it.tag) }
            ?: return true
        // If the router rejects the selection, the method returns true and leaves activeTag and
        // the tag assignments untouched.
        if (!router.selectProxy("vpn-auto", primary.tag)) return true
        // The old tag is captured before it is overwritten so the log line can show the
        // transition.
        val previous = router.activeTag
        router.activeTag = primary.tag
        val udpTag = router.udpChannelFor(primary.tag, false)
        val tgTag = router.tgChannelFor(primary.tag, false)
        // The YT route uses the primary tag itself only when it is in candidateTags; otherwise it
        // follows the TG tag.
        val ytTag = if (ChannelManager.candidateTags.contains(primary.tag)) primary.tag else tgTag
        // The primary tag fills the fourth argument, where handleAutoSelection passes its
        // separately chosen candidate.
        router.switchAutoTags(primary.tag, ytTag, tgTag, primary.tag, udpTag)
        router.closeAllConnections()
        NetworkInfoProvider.log("transportTransition($previous -> ${primary.tag} on ${network.transportType})")
        AppStateHolder.updateState(
            StatusUpdate(network, 3, primary),
        )
        return true
    }

    private fun handleAutoSelection(locked: String?, settings: RelaySettings) {
        // Candidates are tried in this order: the first available LTE tag in router.excludedTags,
        // then the "yc-vision-ozon" transport, then any LTE transport, then the current active tag
        // if it is non-blank and not excluded. If none is found, the method returns with no
        // change.
        val candidate = router.availableTags
            .firstOrNull { ChannelManager.isLteTag(it) && it in router.excludedTags }
            ?: router.transports.firstOrNull { it.tag == "yc-vision-ozon" }?.tag
            ?: router.transports.firstOrNull { ChannelManager.isLteTag(it.tag) }?.tag
            ?: router.activeTag.takeIf { it.isNotBlank() && !NetworkInfoProvider.isExcludedTag(it) }
            ?: return
        // The first three sources can still return a blank tag, so blank is rejected here.
        if (candidate.isBlank()) return
        val previous = router.activeTag
        // A non-blank active tag is normally kept. The exception is when no server is pinned, the
        // preference is AUTO and the active tag is excluded. In that case the first available tag
        // that is in router.excludedTags but not excluded by NetworkInfoProvider is used, falling
        // back to the candidate.
        val target = if (
            locked == null &&
            settings.exitPreference == ExitRoutePreference.AUTO &&
            NetworkInfoProvider.isExcludedTag(router.activeTag)
        ) {
            router.availableTags.firstOrNull { !NetworkInfoProvider.isExcludedTag(it) && it in router.excludedTags }
                ?: candidate
        } else {
            router.activeTag.takeIf { it.isNotBlank() } ?: candidate
        }
        router.activeTag = target
        val udpTag = router.udpChannelFor(target, true)
        val tgTag = router.tgChannelFor(target, true)
        val ytTag = if (ChannelManager.candidateTags.contains(target)) target else tgTag
        router.switchAutoTags(target, ytTag, tgTag, candidate, udpTag)
        router.closeAllConnections()
        NetworkInfoProvider.log("transportTransition($previous -> $target, ai=$candidate on ${network.transportType})")
    }
}
