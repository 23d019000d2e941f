package com.obnemex.app

import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Same as probeCoroutine, but the caller sets sample count, delay, duration, URL and token. The
 * counters and cancel flag are shared with the caller, so it sees results as they arrive.
 */
private suspend fun probeRetryCoroutine(stabilityRatio: Double, totalSamples: Int, sampleDelayMs: Int, startTime: Long, sampleDuration: Long, activeNetwork: NetworkEnvInfo, channelManager: ChannelManager, spec: TransportSpec, session: Semaphore, serverToken: String, serverUrl: String, cancelled: AtomicBoolean, successCount: AtomicInteger, failureCount: AtomicInteger): Any = ChannelProbeJob.runProbe(ratio = stabilityRatio, attempts = totalSamples, delayMs = sampleDelayMs, timestamp = startTime, duration = sampleDuration, provider = activeNetwork, config = channelManager, owner = spec, session = session, serverUrl = serverUrl, serverToken = serverToken, cancelled = cancelled, successCount = successCount, failureCount = failureCount)
