package com.obnemex.app

import kotlinx.coroutines.flow.collectLatest

object BackgroundTaskLauncher {
    suspend fun deliver(svc: MainScreenBinder) {
        // Passes the shared VPN state and a renderer bound to svc to collectLatest.
        AppStateHolder.sharedState.collectLatest(StatusRenderer(svc, null) as suspend (VpnStateSnapshot) -> Unit)
    }
}
