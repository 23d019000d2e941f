/*
 * Never returns, so it runs until its coroutine is cancelled; the text is left unchanged whenever
 * sessionStartMillis is not positive or the state is not connected.
 */
package com.obnemex.app

import androidx.lifecycle.Lifecycle
import java.util.Locale
import kotlinx.coroutines.delay

// Shows the elapsed session time as HH:MM:SS once a second while visible and connected.
suspend fun sessionTimerTicker(binder: MainScreenBinder): Nothing {
    delay(1000L)
    while (true) {
        if (binder.hostActivity.lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0) {
            if (binder.sessionStartMillis > 0L && AppStateHolder.sharedState.value.connected) {
                val locale = Locale.US
                // Clamped at zero if the clock reads before the start; for example, 3725 s shows
                // 01:02:05.
                val elapsedSec = ((System.currentTimeMillis() - binder.sessionStartMillis) / 1000L).coerceAtLeast(0L)
                binder.dotSessionTimer.setText(String.format(locale, "%02d:%02d:%02d", elapsedSec / 3600L, (elapsedSec % 3600L) / 60L, elapsedSec % 60L))
            }
        }
        delay(1000L)
    }
}
