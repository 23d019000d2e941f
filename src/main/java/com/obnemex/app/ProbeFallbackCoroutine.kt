/*
 * Runs ChannelProbeJob.runProbe with hard-coded timings and probe URL, forwarding all of its own
 * parameters as they are and returning the ProbeResult.
 */
package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the channel probe with fixed timing against the probe URL.
 */
suspend fun probeFallback(
    channel: TransportSpec,
    semaphore: Any,
    doneCount: AtomicInteger,
    totalCount: AtomicInteger,
    startedAt: Long,
    region: String,
    network: NetworkEnvInfo,
    switched: AtomicBoolean,
    manager: ChannelManager,
    minSpeed: Double,
): ProbeResult {
    // The values are milliseconds: 1000 for connect and 1200 for read. The grace value stays a
    // Long.
    val graceMs = 1500L
    val connectMs = 1000
    val readMs = 1200
    val probeUrl = "avpn://probe/5app"
    // The call reorders the parameters into runProbe's positional order, so swapping same-typed
    // values here would still compile.
    return ChannelProbeJob.runProbe(
            minSpeed,
            connectMs,
            readMs,
            startedAt,
            graceMs,
            network,
            manager,
            channel,
            semaphore,
            region,
            probeUrl,
            switched,
            doneCount,
            totalCount,
    )
}
