package com.obnemex.app

import kotlinx.coroutines.delay

suspend fun ServerSelector(owner: ChannelManager, delayMs: Long): Boolean {
    // Without fresh connection data, the last known state is returned unchanged.
    val cc = owner.fetchConnections() ?: return owner.lastFlowState.active
    val cc1 = owner.updateFlowState(cc, System.currentTimeMillis())

    // A second sample confirms activity; if it fails, the first sample is published.
    if (delayMs > 0 && cc1.active) {
        delay(delayMs)
        val cc2 = owner.fetchConnections()
        if (cc2 != null) {
            val cc2s = owner.updateFlowState(cc2, System.currentTimeMillis())
            AppStateHolder.updateState(SettingUpdater(0, cc2s.active))
            return cc2s.active
        }
    }
    AppStateHolder.updateState(SettingUpdater(0, cc1.active))
    return cc1.active
}
