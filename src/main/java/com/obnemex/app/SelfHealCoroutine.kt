/*
 * Logs a wake with its reason, then flushes connections and DNS, and escalates only if
 * fetchConnections then returns null.
 */
package com.obnemex.app

class SelfHealCoroutine(
    private val vpnService: ObneMexService,
    private val controller: ChannelManager,
    private val reason: String,
) {
    suspend fun run() {
        ProbeUtils.appendLog(
            "singbox",
            "[self-heal-L3] wake ($reason) -> flush GGC DNS & quick check"
        )
        controller.flushConnectionsAndDns()
        // Only null counts as dead, so any non-null result skips the purge and the probes.
        val alive = controller.fetchConnections() != null
        if (!alive) {
            vpnService.purgeClashConnections()
            controller.failoverProbe()
            controller.runProbeCycle(LaunchTrigger.STARTUP)
        }
    }
}
