package com.obnemex.app

import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class TrafficMonitorLoop(
    private val service: ObneMexService,
) {
    suspend fun run(scope: CoroutineScope) {
        var uplinkOffset = 0L
        var downlinkOffset = 0L
        var lastUplink = 0L
        var lastDownlink = 0L
        var lastSampleTime = System.currentTimeMillis()
        while (scope.isActive) {
            val interactive = service.getSystemService(Context.POWER_SERVICE).let { manager ->
                (manager as? PowerManager)?.isInteractive ?: true
            }
            // The UI counts as active while the state flow has subscribers
            val vpnActive = ((AppStateHolder.sharedState as? MutableStateFlow<*>)?.subscriptionCount?.value ?: 1) > 0
            val hasTraffic = service.router?.let { router ->
                withContext(Dispatchers.IO) { router.hasActiveTraffic() }
            } ?: false
            // A failed mode lookup falls back to MODE_NORMAL so the loop keeps running.
            val audioMode = try {
                service.getSystemService(Context.AUDIO_SERVICE).let { manager ->
                    (manager as? AudioManager)?.mode ?: AudioManager.MODE_NORMAL
                }
            } catch (_: Throwable) {
                AudioManager.MODE_NORMAL
            }
            // Poll every 1.5 s with the screen on and the UI watching, and every 10 s when there
            // is no traffic and no call. Otherwise poll every 2 s.
            delay(
                when {
                    interactive && vpnActive -> 1500L
                    !hasTraffic && audioMode != AudioManager.MODE_IN_COMMUNICATION -> 10000L
                    else -> 2000L
                },
            )
            service.router?.let { router ->
                router.cache?.let { cache ->
                    val state = AppStateHolder.sharedState.value
                    if (state.connected) {
                        val now = System.currentTimeMillis()
                        val entry = service.router?.updateTrafficStats(cache, now)
                        val uplink = cache.downloadTotal
                        val downlink = cache.uploadTotal
                        // A total below the previous one means the counter restarted. The previous
                        // total is added to the offset, so offset plus current stays cumulative.
                        if (uplink < lastUplink) {
                            uplinkOffset += lastUplink
                        }
                        if (downlink < lastDownlink) {
                            downlinkOffset += lastDownlink
                        }
                        // This is elapsed milliseconds, at least 250, so a short gap cannot
                        // inflate the speed or divide by zero.
                        val seconds = (now - lastSampleTime).coerceAtLeast(250L)
                        // This is bytes per second: 300000 bytes over 1500 ms gives 200000. After
                        // a counter restart the delta is negative and is clamped to 0.
                        val speedUp = (uplink - lastUplink).coerceAtLeast(0L) * 1000L / seconds
                        val speedDown = (downlink - lastDownlink).coerceAtLeast(0L) * 1000L / seconds
                        val activeConnections = entry?.active ?: false
                        if (interactive || vpnActive) {
                            AppStateHolder.updateState(
                                TimeWindowUpdate(
                                    speedUp,
                                    speedDown,
                                    Ref.LongRef().apply { element = uplinkOffset },
                                    uplink,
                                    Ref.LongRef().apply { element = downlinkOffset },
                                    downlink,
                                    activeConnections,
                                ),
                            )
                        } else {
                            // With the screen off and no UI, only the connection flag is pushed,
                            // and only when it changed.
                            val snapshot = AppStateHolder.sharedState.value
                            if (snapshot.callGuardActive != activeConnections) {
                                AppStateHolder.updateState(
                                    SettingUpdater(0, activeConnections),
                                )
                            }
                        }
                        // Baselines move only on connected samples, so the first sample after a
                        // disconnect spans the whole gap.
                        lastSampleTime = now
                        lastUplink = uplink
                        lastDownlink = downlink
                    }
                }
            }
        }
    }
}
