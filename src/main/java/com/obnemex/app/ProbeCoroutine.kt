package com.obnemex.app

import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fixed probe settings: 1000 attempts, 1200 ms apart, 1500 ms each, against a fixed probe URL with
 * the caller's token.
 */
private suspend fun probeCoroutine(owner: TransportSpec, session: Semaphore, successCount: AtomicInteger, failureCount: AtomicInteger, startTime: Long, probeToken: String, networkInfo: NetworkEnvInfo, config: ChannelManager, cancelled: AtomicBoolean, ratio: Double): Any = ChannelProbeJob.runProbe(ratio = ratio, attempts = 1000, delayMs = 1200, timestamp = startTime, duration = 1500L, provider = networkInfo, config = config, owner = owner, session = session, serverUrl = "avpn://probe/5app", serverToken = probeToken, cancelled = cancelled, successCount = successCount, failureCount = failureCount)
