/*
 * Runs a StatusLoader for the owner's host activity on the IO dispatcher and suspends the caller
 * until it finishes.
 */
package com.obnemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StatusLoadCoroutine(
    private val owner: MainScreenBinder,
) {
    suspend fun run() {
        val ports = ConfigFetcher.ports
        val activity = owner.hostActivity
        // The loader gets this IO scope as its receiver and returns its result here.
        withContext(Dispatchers.IO) {
            (StatusLoader(activity, null) as suspend CoroutineScope.() -> Any?)(this)
        }
    }
}
