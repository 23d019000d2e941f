package com.obnemex.app

import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fixed probe settings: 1000 ms to connect, 1200 ms to read, a 1500 ms window, against the five-app
 * probe URL with the caller's region pin.
 */
private suspend fun probeCoroutine(channel: TransportSpec, semaphore: Semaphore, doneCount: AtomicInteger, totalCount: AtomicInteger, startedAt: Long, region: String, network: NetworkEnvInfo, manager: ChannelManager, switched: AtomicBoolean, minSpeed: Double): Any = ChannelProbeJob.runProbe(minSpeed = minSpeed, connectMs = 1000, readMs = 1200, startedAt = startedAt, graceMs = 1500L, network = network, manager = manager, channel = channel, semaphore = semaphore, probeUrl = "avpn://probe/5app", region = region, switched = switched, doneCount = doneCount, totalCount = totalCount)
