package com.obnemex.app

internal class ProbeTransportCoroutine(
    private val router: ChannelManager,
) {
    suspend fun run(
        transport: TransportSpec,
        port: Double,
        routeIndex: Int,
        attemptCount: Int,
        timeoutMs: Long,
        selectedProxy: Boolean,
        forwarderHost: String,
    ): ProbeResult {
        // This exact forwarder value selects probeRoute, which takes no forwarder host. Any other
        // value goes to probeWithTimeout along with the host.
        return if (forwarderHost == "avpn://probe/5app") {
            router.probeRoute(transport, port, routeIndex, attemptCount, timeoutMs, selectedProxy)
        } else {
            router.probeWithTimeout(transport, port, routeIndex, attemptCount, timeoutMs, selectedProxy, forwarderHost)
        }
    }
}
