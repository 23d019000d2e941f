/*
 * Forwards every argument unchanged to ChannelProbeJob.runProbe and returns its ProbeResult, so
 * the timing and probe URL come entirely from the caller.
 */
package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the channel probe with the given timing and probe URL.
 */
suspend fun probeParamFallback(
    minSpeed: Double,
    connectMs: Int,
    readMs: Int,
    startedAt: Long,
    graceMs: Long,
    network: NetworkEnvInfo,
    manager: ChannelManager,
    channel: TransportSpec,
    semaphore: Any,
    region: String,
    probeUrl: String,
    switched: AtomicBoolean,
    doneCount: AtomicInteger,
    totalCount: AtomicInteger,
): ProbeResult {
    // The parameters are declared in runProbe's argument order, so each one passes straight across
    // by position.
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
