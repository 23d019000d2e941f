/*
 * Polls traffic while the scope stays active and feeds it into the shared app state. Each pass
 * reads screen interactivity, state subscribers, router traffic activity and audio mode, and uses
 * them to choose the poll delay. After the delay, a sample is taken only when a router, a
 * connection cache and a connected state all exist. The sample turns cumulative counters into
 * per-second rates. The local variables carry previous totals, reset offsets and the sample time
 * between passes.
 */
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
        // The offsets accumulate totals that were lost when a counter restarted from a lower
        // value.
        var downloadOffset = 0L
        var uploadOffset = 0L
        var lastDownloaded = 0L
        var lastUploaded = 0L
        var lastSampleTime = System.currentTimeMillis()
        while (scope.isActive) {
            // If the power service is unavailable, the screen is treated as interactive.
            val interactive = service.getSystemService(Context.POWER_SERVICE).let { manager ->
                (manager as? PowerManager)?.isInteractive ?: true
            }
            // The UI counts as active while the state flow has subscribers
            val uiWatching = ((AppStateHolder.sharedState as? MutableStateFlow<*>)?.subscriptionCount?.value ?: 1) > 0
            val hasTraffic = service.router?.let { router ->
                withContext(Dispatchers.IO) { router.hasActiveTraffic() }
            } ?: false
            // Any failure while reading the audio mode is treated as MODE_NORMAL.
            val audioMode = try {
                service.getSystemService(Context.AUDIO_SERVICE).let { manager ->
                    (manager as? AudioManager)?.mode ?: AudioManager.MODE_NORMAL
                }
            } catch (_: Throwable) {
                AudioManager.MODE_NORMAL
            }
            // The delay comes before sampling. The foreground interval needs both screen and UI.
            // The idle interval needs no traffic and no in-communication audio mode. Anything else
            // uses the call-guard interval.
            delay(
                when {
                    interactive && uiWatching -> ObneMexService.POLL_FOREGROUND_MS
                    !hasTraffic && audioMode != AudioManager.MODE_IN_COMMUNICATION -> ObneMexService.POLL_IDLE_MS
                    else -> ObneMexService.POLL_CALL_GUARD_MS
                },
            )
            service.router?.let { router ->
                router.lastConnections?.let { cache ->
                    val state = AppStateHolder.sharedState.value
                    // While disconnected, the previous totals and time are not updated. The next
                    // connected sample therefore measures from the last connected one.
                    if (state.connected) {
                        val now = System.currentTimeMillis()
                        val callGuard = service.router?.updateTrafficStats(cache, now)
                        val downloaded = cache.downloadTotal
                        val uploaded = cache.uploadTotal
                        // A drop means the counter restarted. For example, previous 5000 and now
                        // 200 adds 5000 to the offset, and the rate for that pass clamps to 0.
                        if (downloaded < lastDownloaded) {
                            downloadOffset += lastDownloaded
                        }
                        if (uploaded < lastUploaded) {
                            uploadOffset += lastUploaded
                        }
                        // The elapsed time is floored at 250 ms. For example, 500000 more over
                        // 2000 ms gives 500000 * 1000 / 2000 = 250000 per second.
                        val elapsedMs = (now - lastSampleTime).coerceAtLeast(250L)
                        val downloadPerSec = (downloaded - lastDownloaded).coerceAtLeast(0L) * 1000L / elapsedMs
                        val uploadPerSec = (uploaded - lastUploaded).coerceAtLeast(0L) * 1000L / elapsedMs
                        val callGuardActive = callGuard?.active ?: false
                        // A full update is sent when either the screen is on or the UI is
                        // watching. This is looser than the both-required foreground delay.
                        // Otherwise only a changed call-guard flag is published.
                        if (interactive || uiWatching) {
                            AppStateHolder.updateState(
                                TrafficStatsUpdate(
                                    downloadPerSec,
                                    uploadPerSec,
                                    Ref.LongRef().apply { element = downloadOffset },
                                    downloaded,
                                    Ref.LongRef().apply { element = uploadOffset },
                                    uploaded,
                                    callGuardActive,
                                ),
                            )
                        } else {
                            val snapshot = AppStateHolder.sharedState.value
                            if (snapshot.callGuardActive != callGuardActive) {
                                AppStateHolder.updateState(
                                    SettingUpdater(0, callGuardActive),
                                )
                            }
                        }
                        // Baselines advance only after a connected sample has been processed.
                        lastSampleTime = now
                        lastDownloaded = downloaded
                        lastUploaded = uploaded
                    }
                }
            }
        }
    }
}
