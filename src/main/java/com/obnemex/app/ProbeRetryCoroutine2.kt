package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore

/**
 * Like ProbeDefaultsCoroutine, but every timing and the probe URL come from the caller, and the
 * round's Semaphore is passed in the same way.
 */
class ProbeRetryCoroutine2(
    private val minSpeed: Double,
    private val connectMs: Int,
    private val readMs: Int,
    private val startedAt: Long,
    private val graceMs: Long,
    private val network: NetworkEnvInfo,
    private val manager: ChannelManager,
    private val channel: TransportSpec,
    private val semaphore: Semaphore,
    private val region: String,
    private val probeUrl: String,
    private val switched: AtomicBoolean,
    private val doneCount: AtomicInteger,
    private val totalCount: AtomicInteger,
) {
    suspend fun run(): Any? = ChannelProbeJob.runProbe(
        minSpeed, connectMs, readMs, startedAt, graceMs,
        network, manager, channel, semaphore, region, probeUrl,
        switched, doneCount, totalCount,
    )
}
