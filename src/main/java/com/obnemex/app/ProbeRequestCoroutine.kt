/*
 * Invokes ChannelProbeJob.runProbe with fixed connect, read and grace timings and a fixed probe
 * URL, and returns the probe's result.
 */
package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the channel probe with fixed timing against the probe URL.
 */
suspend fun probeRequest(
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
    // These literals are the only per-call timing; all other values come from the caller.
    val graceMs = 1500L
    val connectMs = 1000
    val readMs = 1200
    val probeUrl = "avpn://probe/5app"
    // Arguments are grouped by line but still follow runProbe's positional order.
    return ChannelProbeJob.runProbe(
        minSpeed, connectMs, readMs,
        startedAt,
        graceMs,
        network, manager, channel,
        semaphore,
        region, probeUrl, switched,
        doneCount,
        totalCount,
    )
}
