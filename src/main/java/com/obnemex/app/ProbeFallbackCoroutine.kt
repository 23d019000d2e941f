package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the channel probe with fixed timing against the probe URL.
 */
suspend fun probeFallback(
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
    // These are the same fixed values as in probeRequest and probeDefault, so change all three
    // together if they must stay in step.
    val timeoutMillis = 1500L
    val pingCount = 1000
    val pingIntervalMillis = 1200
    val probeUrl = "avpn://probe/5app"
    // This is a positional call where several neighbouring arguments share a type, so a reordering
    // compiles without error.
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
