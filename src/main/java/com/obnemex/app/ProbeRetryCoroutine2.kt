package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore

/**
 * Like ProbeDefaultsCoroutine, but every timing and the probe URL come from the caller, and the
 * client Semaphore is passed in the same way.
 */
class ProbeRetryCoroutine2(
    private val scale: Double,
    private val warmupMs: Int,
    private val probeMs: Int,
    private val timeoutMs: Long,
    private val delayMs: Long,
    private val reporter: NetworkEnvInfo,
    private val profile: ChannelManager,
    private val owner: TransportSpec,
    private val client: Semaphore,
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
