package com.obnemex.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore

class ProbeDefaultsCoroutine(
    private val channel: TransportSpec,
    private val semaphore: Semaphore,
    private val doneCount: AtomicInteger,
    private val totalCount: AtomicInteger,
    private val startedAt: Long,
    private val region: String,
    private val network: NetworkEnvInfo,
    private val switched: AtomicBoolean,
    private val manager: ChannelManager,
    private val minSpeed: Double,
) {
    private val graceMs: Long = 1500L
    private val connectMs: Int = 1000
    private val readMs: Int = 1200
    private val probeUrl: String = "avpn://probe/5app"

    /**
     * Same call as ProbeRetryCoroutine2 but with fixed timings; the shared counters and switch
     * flag are passed by reference, so runProbe's updates reach the caller.
     */
    suspend fun run(): Any? = ChannelProbeJob.runProbe(
        minSpeed, connectMs, readMs, startedAt, graceMs,
        network, manager, channel, semaphore, region, probeUrl,
        switched, doneCount, totalCount,
    )
}
