/*
 * Calls ChannelProbeJob.runProbe with a fixed timing profile and probe URL. The caller's channel,
 * counters, switch flag and manager pass through unchanged, and runProbe's ProbeResult is
 * returned.
 */
package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the channel probe with fixed timing against the probe URL.
 */
suspend fun probeDefault(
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
    // graceMs is a Long, while the connect and read limits are Int, matching the types runProbe
    // takes at those positions.
    val graceMs = 1500L
    val connectMs = 1000
    val readMs = 1200
    val probeUrl = "avpn://probe/5app"
    // Arguments follow runProbe's positional order, not this function's parameter order.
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
