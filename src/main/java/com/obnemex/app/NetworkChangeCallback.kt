package com.obnemex.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkChangeCallback(private val service: ObneMexService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        val now = System.currentTimeMillis()
        synchronized(service.metroDebouncer) {
            // firstTriggerAt below 0 means no loss is pending, so lastTriggerAt is set only after a loss
            // was recorded.
            if (service.metroDebouncer.firstTriggerAt >= 0L) {
                service.metroDebouncer.lastTriggerAt = now
            }
        }
        service.scheduleHandoverCheck()
    }

    override fun onLost(network: Network) {
        val now = System.currentTimeMillis()
        synchronized(service.metroDebouncer) {
            // Keeps the time of the first loss in a run; lastTriggerAt -1 marks that no network has
            // returned yet.
            if (service.metroDebouncer.firstTriggerAt < 0L) {
                service.metroDebouncer.firstTriggerAt = now
            }
            service.metroDebouncer.lastTriggerAt = -1L
        }
        service.scheduleHandoverCheck()
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // Capability changes on the VPN's own network are ignored.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return
        }
        val isCaptivePortal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        val isValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Pauses only once and only while connected; it stops the core, not the service.
        if (isCaptivePortal && !service.captivePortalPaused && AppStateHolder.sharedState.value.connected) {
            service.captivePortalPaused = true
            ProbeUtils.appendLog("singbox", "[captive-portal] detected Wi-Fi portal, auto-pausing VPN")
            AppStateHolder.updateState(StateTransform2(1))
            service.stopCoreOnly()
            // stopCoreOnly also unregisters this callback; registering again keeps the "cleared" branch below
            // reachable, so the VPN resumes once the portal is passed. The callbacks it replays meanwhile start no
            // handover (scheduleHandoverCheck waits for the pause to end).
            service.registerNetworkHandoverCallback()
        } else if (!isCaptivePortal && isValidated && service.captivePortalPaused) {
            service.captivePortalPaused = false
            ProbeUtils.appendLog("singbox", "[captive-portal] cleared, auto-resuming VPN")
            AppStateHolder.updateState(StateTransform2(2))
            service.startVpn()
        } else {
            service.scheduleHandoverCheck()
        }
    }
}
