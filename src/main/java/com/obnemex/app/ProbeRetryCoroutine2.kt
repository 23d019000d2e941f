package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Like ProbeDefaultsCoroutine, but every timing and the probe URL come from the caller, and the
 * client is a g1.d rather than g1.g.
 */
class ProbeRetryCoroutine2(
    private val scale: Double,
    private val warmupMs: Int,
    private val probeMs: Int,
    private val timeoutMs: Long,
    private val delayMs: Long,
    private val reporter: NetworkInfo,
    private val profile: ChannelManager,
    private val owner: TransportSpec,
    private val client: g1.d,
    private val target: String,
    private val probeUrl: String,
    private val cancelled: AtomicBoolean,
    private val successCount: AtomicInteger,
    private val failCount: AtomicInteger,
) {
    suspend fun run(): Any? = ChannelProbeJob.runProbe(
        scale, warmupMs, probeMs, timeoutMs, delayMs,
        reporter, profile, owner, client, target, probeUrl,
        cancelled, successCount, failCount,
    )
}
