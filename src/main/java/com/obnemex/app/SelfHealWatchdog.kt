package com.obnemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs beside a connected session (the start sequence launches it as probeJob): first the fast start (FastNodeSelector,
 * which falls back to the startup channel probe),
 * then a health round every 15 s (a core process that died is restarted on the running configs; otherwise the
 * configs are regenerated when the state asks for TLS fragmentation, the all-blocked mode or new port overrides),
 * and every 10 minutes the background sync (config, lease, status, policy, activation re-check) as bgSyncJob.
 * The last constructor argument is the caller's continuation slot, always null.
 */
internal class SelfHealWatchdog(
    private val service: ObneMexService,
    private val router: ChannelManager,
    private val netInfo: NetworkEnvInfo,
    private val settings: RelaySettings,
    @Suppress("unused") private val continuation: Any?,
) {
    suspend fun run(scope: CoroutineScope) {
        FastNodeSelector(router).run()
        var lastSync = System.currentTimeMillis()
        while (scope.isActive) {
            delay(HEALTH_INTERVAL_MS)
            // A handover restarts the cores itself.
            if (service.handoverInProgress.get()) continue
            val files = service.generatedFiles
            if (!service.isCoreAlive() && files != null) {
                ProbeUtils.appendLog("singbox", "[watchdog] core process exited -> restart")
                service.startCoreProcesses(files)
                service.waitForCoreReady(2500L)
                // the new core starts on the default tag, as the router is told (as after a handover)
                router.resetActiveTag(files.defaultTag)
                router.runProbeCycle(LaunchTrigger.STARTUP)
            } else {
                service.applySelfHealCoreRegenIfNeeded(router, netInfo, settings)
            }
            val now = System.currentTimeMillis()
            if (now - lastSync >= SYNC_INTERVAL_MS && service.bgSyncJob?.isActive != true) {
                lastSync = now
                service.bgSyncJob = service.scope.launch { SyncAndActivationCheck(service)() }
            }
        }
    }

    private companion object {
        const val HEALTH_INTERVAL_MS = 15_000L
        const val SYNC_INTERVAL_MS = 10 * 60_000L
    }
}
