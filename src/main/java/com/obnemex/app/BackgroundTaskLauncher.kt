package com.obnemex.app

object BackgroundTaskLauncher {
    suspend fun deliver(svc: MainScreenBinder) {
        // Passes the shared VPN state and a renderer bound to svc to b1.i_2.b.
        b1.i_2.b(AppStateHolder.vpnState, StatusRenderer(svc))
    }
}
