/*
 * Runs SpeedTestCoroutine on the IO dispatcher with every argument passed through unchanged, so
 * the blocking measurement stays off the caller's thread.
 */
package com.obnemex.app

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProxyProbeJob(
    owner: ChannelManager,
    transport: TransportSpec,
    minMbps: Double,
    connectTimeout: Int,
    readTimeout: Int,
    durationMs: Long,
    useEarlyStop: Boolean,
    activeConnection: AtomicReference<HttpURLConnection?>,
    url: String
): ProbeResult = withContext(Dispatchers.IO) {
    SpeedTestCoroutine(owner, transport, minMbps, connectTimeout, readTimeout, durationMs, useEarlyStop, activeConnection, url).invoke()
}
