/*
 * Returns the channel's active flag, or its flowingNow flag when forTraffic is set. A fresh read
 * takes two connection snapshots 500 ms apart, feeds both to updateFlowState, and publishes the
 * second state's active value through AppStateHolder. If either fetch returns null, or no fresh
 * read is due, the value comes from lastFlowState.
 */
package com.obnemex.app

import kotlinx.coroutines.delay

internal suspend fun ChannelManager.cachedStatus(forTraffic: Boolean = false): Any? {
    val now = System.currentTimeMillis()
    // Unless forTraffic, a fresh read happens only when the last check is over 4000 ms old.
    if (forTraffic || (now - lastFlowCheckTime) > 4000) {
        val snapshot = fetchConnections()
        if (snapshot != null) {
            updateFlowState(snapshot, System.currentTimeMillis())
            // Only the second snapshot's state is returned and published; the first call's result
            // is not kept here.
            delay(500)
            val refreshed = fetchConnections()
            if (refreshed != null) {
                val state = updateFlowState(refreshed, System.currentTimeMillis())
                AppStateHolder.updateState(SettingUpdater(0, state.active))
                return if (!forTraffic) state.active else state.flowingNow
            } else {
                return if (!forTraffic) lastFlowState.active else lastFlowState.flowingNow
            }
        } else {
            return if (!forTraffic) lastFlowState.active else lastFlowState.flowingNow
        }
    } else {
        return if (!forTraffic) lastFlowState.active else lastFlowState.flowingNow
    }
}
