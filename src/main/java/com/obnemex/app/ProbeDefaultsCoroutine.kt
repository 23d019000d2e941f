package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore

class ProbeDefaultsCoroutine(
    private val owner: TransportSpec,
    private val client: Semaphore,
    private val successCount: AtomicInteger,
    private val failCount: AtomicInteger,
    private val timeoutMs: Long,
    private val target: String,
    private val reporter: NetworkEnvInfo,
    private val cancelled: AtomicBoolean,
    private val profile: ChannelManager,
    private val scale: Double,
) {
    private val delayMs: Long = 1500L
    private val warmupMs: Int = 1000
    private val probeMs: Int = 1200
    private val probeUrl: String = "avpn://probe/5app"

    /**
     * Same call as ProbeRetryCoroutine2 but with fixed timings; the shared counters and cancel
     * flag are passed by reference, so runProbe's updates reach the caller.
     */
    suspend fun run(): Any? = ChannelProbeJob.runProbe(
        scale, warmupMs, probeMs, timeoutMs, delayMs,
        reporter, profile, owner, client, target, probeUrl,
        cancelled, successCount, failCount,
    )
}
