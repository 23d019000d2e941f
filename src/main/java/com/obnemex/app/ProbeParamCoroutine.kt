package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the channel probe with the given timing and probe URL.
 */
suspend fun probeParam(
    sampleRate: Double,
    pingCount: Int,
    pingIntervalMillis: Int,
    startTimeMillis: Long,
    timeoutMillis: Long,
    probeListener: NetworkEnvInfo,
    probeState: ChannelManager,
    probeConfig: TransportSpec,
    probeClient: Any,
    probeLabel: String,
    probeUrl: String,
    cancelled: AtomicBoolean,
    successCounter: AtomicInteger,
    failureCounter: AtomicInteger,
): ProbeResult {
    // Arguments are passed straight through in runProbe's positional order. pingCount and
    // pingIntervalMillis are both Int, so swapping them would still compile and go unnoticed.
    return ChannelProbeJob.runProbe(
        sampleRate,
        pingCount,
        pingIntervalMillis,
        startTimeMillis,
        timeoutMillis,
        probeListener,
        probeState,
        probeConfig,
        probeClient,
        probeLabel,
        probeUrl,
        cancelled,
        successCounter,
        failureCounter,
    )
}
