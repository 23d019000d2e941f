/*
 * Samples connections to update the flow state. When the first sample is active and delayMs is
 * positive, it samples again and publishes the final active flag to shared state.
 */
package com.obnemex.app

import kotlinx.coroutines.delay

suspend fun sampleCallActivity(owner: ChannelManager, delayMs: Long): Boolean {
    // Without a snapshot, the last known state is returned and nothing is published.
    val snapshot = owner.fetchConnections() ?: return owner.lastFlowState.active
    val status = owner.updateFlowState(snapshot, System.currentTimeMillis())

    if (delayMs > 0 && status.active) {
        delay(delayMs)
        val second = owner.fetchConnections()
        if (second != null) {
            val secondStatus = owner.updateFlowState(second, System.currentTimeMillis())
            AppStateHolder.updateState(SettingUpdater(0, secondStatus.active))
            return secondStatus.active
        }
    }
    AppStateHolder.updateState(SettingUpdater(0, status.active))
    return status.active
}
