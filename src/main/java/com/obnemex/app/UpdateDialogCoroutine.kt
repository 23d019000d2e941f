/*
 * Reads the host activity and a shared-state snapshot from the binder, then runs UpdateInfoFetcher
 * on Dispatchers.IO and returns its ReleaseInfo or null.
 */
package com.obnemex.app

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the latest release info in the background. */
suspend fun fetchReleaseInfo(binder: MainScreenBinder): ReleaseInfo? {
    val hostActivity: AppCompatActivity = binder.hostActivity
    // The connected flag is captured once, before the thread switch.
    val snapshot = AppStateHolder.sharedState.value
    return withContext(Dispatchers.IO) {
        (UpdateInfoFetcher(hostActivity, snapshot.connected, 3500, null) as suspend CoroutineScope.() -> ReleaseInfo?)(this)
    }
}
