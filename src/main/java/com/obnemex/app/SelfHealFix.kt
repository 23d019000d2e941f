/*
 * Runs a manual self-heal. With no router or no connection, it just restarts the VPN. Otherwise it
 * flushes connections and DNS, resets the active tag and reprobes. When a fallback mode or a port
 * failover is active, it also rebuilds the config, restarts the core and probes again. Finally it
 * publishes how many status items report ok. Router failover flags and overrides are read and
 * cleared under the router's lock.
 */
package com.obnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.vpn.util.VpnUtils

suspend fun performSelfHealFix(service: ObneMexService) {
    AppStateHolder.updateState(StateTransform2(3))
    val router = service.router
    if (router == null || !AppStateHolder.sharedState.value.connected) {
        service.startVpn()
        AppStateHolder.updateState(StateTransform2(4))
        return
    }
    
    router.flushConnectionsAndDns()
    service.purgeClashConnections()
    router.resetActiveTag(AppStateHolder.sharedState.value.activeTag)
    router.runProbeCycle(LaunchTrigger.MANUAL)

    val stateSnapshot = AppStateHolder.sharedState.value
    val shouldUseTlsFallback = stateSnapshot.tlsFallbackActive
    val shouldBlockAllVpnApps = stateSnapshot.allVpnBlocked
    val hasFailedOver = synchronized(router) { router.portFailedOver }
    // The core config is only rebuilt while a fallback mode is active or a port has failed over.
    val shouldRegenerateConfig = shouldUseTlsFallback || shouldBlockAllVpnApps || hasFailedOver

    // The rebuild is skipped while a handover, probe or connect is under way, so the core is not
    // restarted beneath them. The first probe cycle's results then stand.
    if (shouldRegenerateConfig && !service.handoverInProgress.get() && !ProbeUtils.busy.get() && !stateSnapshot.probeInProgress && !stateSnapshot.connecting) {
        val netInfo = NetworkInfoProvider.current(service.applicationContext)
        val settings = VpnUtils.loadSettings(service.applicationContext)
        val currentOverrides = synchronized(router) { router.portOverrides.toMap() }
        
        val generated = ConfigGenerator.generate(
            service.applicationContext, settings, netInfo.isCellular, netInfo.dnsServers, netInfo.groupKey(), 
            shouldUseTlsFallback, currentOverrides, shouldBlockAllVpnApps
        )
        
        service.generatedFiles = generated
        service.tlsFragApplied = shouldUseTlsFallback
        service.allVpnBlockedApplied = shouldBlockAllVpnApps
        service.lastAppliedPortOverrides = currentOverrides
        
        // Failover is cleared only after the overrides it produced are captured in the new config
        // and in lastAppliedPortOverrides.
        synchronized(router) { router.portFailedOver = false }
        AppStateHolder.updateState(StateReducer(0, generated))
        
        service.startCoreProcesses(generated)
        // 2500 ms is passed to waitForCoreReady before the second probe cycle, so those probes run
        // against the restarted core.
        service.waitForCoreReady(2500L)
        router.runProbeCycle(LaunchTrigger.MANUAL)
    }
    
    val statusItems = withContext(Dispatchers.IO) { 
        with(StatusCollector(service.applicationContext)) { collect() }
    }
    // Only items whose state is exactly "ok" count. For example, three ok items out of five gives
    // StateTransform(3, 0).
    val available = statusItems.count { it.state == "ok" }
    AppStateHolder.updateState(StateTransform(available, 0))
}
