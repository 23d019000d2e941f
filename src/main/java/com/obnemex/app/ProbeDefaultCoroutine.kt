package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the channel probe with fixed timing against the probe URL.
 */
suspend fun probeDefault(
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
    // These fixed values match probeRequest and probeFallback, so keep the copies in step when
    // changing timing or URL.
    val timeoutMillis = 1500L
    val pingCount = 1000
    val pingIntervalMillis = 1200
    val probeUrl = "avpn://probe/5app"
    // Arguments are matched by position, not name. Several neighbouring values share a type, so a
    // wrong order still compiles.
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
