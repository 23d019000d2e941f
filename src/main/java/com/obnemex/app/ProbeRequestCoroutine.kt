package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the channel probe with fixed timing against the probe URL.
 */
suspend fun probeRequest(
    probeConfig: TransportSpec,
    probeClient: Any,
    successCounter: AtomicInteger,
    failureCounter: AtomicInteger,
    startTimeMillis: Long,
    probeLabel: String,
    probeListener: NetworkEnvInfo,
    cancelled: AtomicBoolean,
    probeState: ChannelManager,
    sampleRate: Double,
): ProbeResult {
    // These timing values and the probe URL are fixed here, while probeParam takes them as
    // arguments instead.
    val timeoutMillis = 1500L
    val pingCount = 1000
    val pingIntervalMillis = 1200
    val probeUrl = "avpn://probe/5app"
    // runProbe's argument order differs from this function's parameter order, so keep the
    // positional order exactly when editing.
    return ChannelProbeJob.runProbe(
        sampleRate, pingCount, pingIntervalMillis,
        startTimeMillis,
        timeoutMillis,
        probeListener, probeState, probeConfig,
        probeClient,
        probeLabel, probeUrl, cancelled,
        successCounter,
        failureCounter,
    )
}
