package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the channel probe with the given timing and probe URL.
 */
suspend fun probeParamFallback(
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
    // Arguments are forwarded in runProbe's positional order. The same-typed Int and Long
    // parameters would still compile if swapped, so keep the order intact.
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
