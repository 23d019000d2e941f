package com.obnemex.app

import app.util.BackendAddress
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

/**
 * Measures the download speed through the transport's local HTTP proxy.
 */
internal class SpeedTestCoroutine(
    private val owner: ChannelManager,
    private val transport: TransportSpec,
    private val minMbps: Double,
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int,
    private val windowMs: Long,
    private val useEarlyStop: Boolean,
    private val activeConnection: AtomicReference<HttpURLConnection?>,
    private val url: String,
) {

    suspend fun invoke(): ProbeResult {
        // Declared outside the try so the catch block can still report the bytes and latency
        // gathered before a failure.
        var writtenBytes: Long = 0
        var connectionLatencyMs: Long = 0

        try {
            run {
                val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", transport.localHttpPort))
                val connection = (URL(BackendAddress.url(url)).openConnection(proxy) as HttpURLConnection).apply {
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                    useCaches = false
                    setRequestProperty("Connection", "close")
                }
                activeConnection.set(connection)

                val t0 = System.nanoTime()
                val status = connection.responseCode
                // Truncated to whole milliseconds but kept at least 1, so a sub-millisecond
                // response reports 1.
                connectionLatencyMs = ((System.nanoTime() - t0) / 1_000_000L).coerceAtLeast(1L)

                if (status != 200) {
                    activeConnection.set(null)
                    connection.disconnect()
                    return ProbeResult(transport.tag, transport.displayName, transport.protocol, false, false, 0.0, connectionLatencyMs, 0, "HTTP $status", 7680)
                }

                val streamBuffer = ByteArray(16 * 1024)
                val downloadStartedAt: Long = System.nanoTime()
                val measurementStartedAt: Long = t0
                val nanosecondsPerSecond: Double = 1_000_000_000.0
                // The overall budget counts from t0, so connection time is included; windowMs 2000
                // gives 1850 ms, and any windowMs below 450 gives the 300 ms floor.
                val maxMillis: Long = (windowMs - 150).coerceAtLeast(300L)
                val maxNanos: Long = maxMillis * 1_000_000L
                writtenBytes = 0L
                connection.inputStream.use { input ->
                    while (true) {
                        val read = input.read(streamBuffer)
                        // The budget is checked only after a read returns, so a stalled read is
                        // bounded by readTimeout rather than maxNanos; end of stream ends the loop
                        // early.
                        if (read <= 0) break
                        writtenBytes += read

                        val nowNanos = System.nanoTime()
                        val elapsedTotalNanos = nowNanos - measurementStartedAt
                        val elapsedMeasurementNanos = nowNanos - downloadStartedAt
                        // ранняя остановка: достаточно данных и прошло не меньше 850 мс загрузки
                        if (!useEarlyStop || writtenBytes < 64L * 1024L || elapsedMeasurementNanos < 850L * 1_000_000L) {
                            // Without early stop, or before 64 KiB and 850 ms of download, reading
                            // goes on until the total budget runs out.
                            if (elapsedTotalNanos >= maxNanos) break
                            continue
                        }
                        break
                    }
                }

                activeConnection.set(null)
                connection.disconnect()

                val finishedAt = System.nanoTime()
                // The interval is the download time, but at least 45% of the total time including
                // connection, and never under 0.03 s. Example: 0.05 s of download after 1.0 s in
                // total gives max(0.05, 0.45) = 0.45 s, so 500,000 bytes count as about 8.9 Mbps
                // rather than 80.
                val speedIntervalSeconds = maxOf(
                    ((finishedAt - downloadStartedAt).toDouble() / nanosecondsPerSecond).coerceAtLeast(0.001),
                    maxOf(((finishedAt - measurementStartedAt).toDouble() / nanosecondsPerSecond).coerceAtLeast(0.001) * 0.45, 0.03)
                )
                val measuredMbps = (writtenBytes * 8.0 / 1_000_000.0) / speedIntervalSeconds
                val weakSpeed = measuredMbps < minMbps
                return ProbeResult(
                    transport.tag,
                    transport.displayName,
                    transport.protocol,
                    !weakSpeed,
                    weakSpeed,
                    measuredMbps,
                    connectionLatencyMs,
                    writtenBytes,
                    if (weakSpeed) "Низкая скорость (${String.format("%.1f", measuredMbps)} Mbps)" else null,
                    7680
                )
            }
        } catch (e: Exception) {
            runCatching {
                // getAndSet takes the connection only if it is still published, so one already
                // cleared and disconnected above is not touched again.
                val connection = activeConnection.getAndSet(null)
                connection?.disconnect()
            }

            // At least 16 KiB of partial data sets the weakSpeed flag, while the reported speed
            // stays 0.0.
            val weakSpeed = writtenBytes >= 16 * 1024
            return ProbeResult(transport.tag, transport.displayName, transport.protocol, false, weakSpeed, 0.0, connectionLatencyMs, writtenBytes, e.message ?: "таймаут", 7680)
        }
    }
}
