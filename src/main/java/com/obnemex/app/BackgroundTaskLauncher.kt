package com.obnemex.app

import kotlinx.coroutines.flow.collectLatest

object BackgroundTaskLauncher {
    suspend fun deliver(binder: MainScreenBinder) {
        // Passes the shared VPN state and a renderer bound to binder to collectLatest.
        AppStateHolder.sharedState.collectLatest(StatusRenderer(binder, null) as suspend (VpnStateSnapshot) -> Unit)
    }
}
