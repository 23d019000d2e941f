package com.obnemex.app

internal class ProbeTransportCoroutine(
    private val router: ChannelManager,
) {
    suspend fun run(
        channel: TransportSpec,
        minMbps: Double,
        connectMs: Int,
        readMs: Int,
        windowMs: Long,
        earlyStop: Boolean,
        url: String,
    ): ProbeResult {
        // This exact URL selects probeRoute, which takes no URL. Any other URL goes to
        // probeWithTimeout along with the channel.
        return if (url == "avpn://probe/5app") {
            router.probeRoute(channel, minMbps, connectMs, readMs, windowMs, earlyStop)
        } else {
            router.probeWithTimeout(channel, minMbps, connectMs, readMs, windowMs, earlyStop, url)
        }
    }
}
