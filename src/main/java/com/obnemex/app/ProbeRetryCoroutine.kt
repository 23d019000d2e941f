package com.obnemex.app

import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Same as probeCoroutine, but the caller sets the timeouts, window, URL and region pin. The
 * counters and switch flag are shared with the caller, so it sees results as they arrive.
 */
private suspend fun probeRetryCoroutine(minSpeed: Double, connectMs: Int, readMs: Int, startedAt: Long, graceMs: Long, network: NetworkEnvInfo, manager: ChannelManager, channel: TransportSpec, semaphore: Semaphore, region: String, probeUrl: String, switched: AtomicBoolean, doneCount: AtomicInteger, totalCount: AtomicInteger): Any = ChannelProbeJob.runProbe(minSpeed = minSpeed, connectMs = connectMs, readMs = readMs, startedAt = startedAt, graceMs = graceMs, network = network, manager = manager, channel = channel, semaphore = semaphore, probeUrl = probeUrl, region = region, switched = switched, doneCount = doneCount, totalCount = totalCount)
