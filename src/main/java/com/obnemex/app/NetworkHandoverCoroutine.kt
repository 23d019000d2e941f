/*
 * Waits 1.5 s, samples the current network and takes one of three paths. Offline publishes a state
 * and stops. If transport and DNS are both unchanged, it runs a debounced liveness check that may
 * purge sockets and reconnect. If either changed, it regenerates config and restarts the core
 * processes, unless the router reports an active call. The service's last transport and DNS
 * signature fields are read here and updated before the restart, and handoverInProgress is true
 * only while the restart runs.
 */
package com.obnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.vpn.util.VpnUtils

class NetworkHandoverCoroutine(private val service: ObneMexService) {

    suspend fun run() {
        delay(1500)
        val ctx = service.applicationContext
        val info = NetworkInfoProvider.current(ctx)
        if (info.transportType == "offline") {
            AppStateHolder.updateState(ConnectionStateUpdater(info, 0))
            return
        }
        // The comma-joined DNS list is the signature; a blank signature never counts as a DNS
        // change on the next line.
        val dnsSig = info.dnsServers.joinToString(separator = ",")
        val transportChanged = info.transportType != service.lastTransportType
        val dnsChanged = !dnsSig.isBlank() && dnsSig != service.lastDnsSignature
        if (transportChanged || dnsChanged) {
            val router = service.router
            // Queried on the IO dispatcher; with no router, callActive is false and both call
            // guards are skipped.
            val callActive = if (router != null) withContext(Dispatchers.IO) { router.isCallActive(0L) } else false
            // A DNS-only change during a call records the new signature without restarting, so the
            // same DNS set will not trigger again; the transport is left unrecorded.
            if (!transportChanged && dnsChanged && callActive) {
                ProbeUtils.appendLog("singbox", "[call-guard] skipped DNS-only handover restart during active call")
                service.lastDnsSignature = dnsSig
                return
            }
            // A transport switch during a call waits, then is skipped if the call is still holding
            if (transportChanged && callActive) {
                delay(4000)
                val routerAfterWait = service.router
                // Re-reads service.router after the 4 s wait and queries with 1500L instead of 0L;
                // returning here leaves lastTransportType unchanged, so a later run sees the same
                // change again.
                val stillInCall = if (routerAfterWait != null) withContext(Dispatchers.IO) { routerAfterWait.isCallActive(1500L) } else false
                if (stillInCall) {
                    ProbeUtils.appendLog("singbox", "[call-guard] skipped transport handover restart during live call / DTX hold")
                    return
                }
            }
        } else {
            // Unarmed debouncer exits before the liveness check is paid for.
            if (!service.metroDebouncer.isArmed()) return
            // Runs outside the lock; a null router yields false and is treated as dead.
            val alive = service.router?.checkLiveness() == true
            val debouncer = service.metroDebouncer
            val now = System.currentTimeMillis()
            // Reconnect only once the debounce window has passed and the cooldown since the last reconnect is over
            synchronized(debouncer) {
                // Re-checked under the lock because the state may have changed since the first
                // unlocked check.
                if (!debouncer.isArmed()) return
                if (now - debouncer.lastTriggerAt < debouncer.debounceMs) return
                val lastReconnect = debouncer.lastReconnectAt
                // A negative lastReconnectAt means no reconnect yet. Example: cooldownMs 10000,
                // last reconnect at 0, now 4000 gives 4000 < 10000, so the trigger is dropped.
                if (lastReconnect >= 0L && now - lastReconnect < debouncer.cooldownMs) {
                    debouncer.firstTriggerAt = -1L
                    debouncer.lastTriggerAt = -1L
                    return
                }
                debouncer.firstTriggerAt = -1L
                debouncer.lastTriggerAt = -1L
                // The trigger is consumed even when alive; only a dead router stamps
                // lastReconnectAt and reaches the reconnect steps.
                if (alive) return
                debouncer.lastReconnectAt = now
            }
            ProbeUtils.appendLog("singbox", "[metro-reconnect] liveness failed after 1.5s debounce -> 0.3s socket purge + reconnect")
            // Sequence: purge, flush, wait 300 ms, reconnect, then a probe cycle.
            service.purgeClashConnections()
            service.router?.flushConnectionsAndDns()
            delay(300)
            service.router?.reconnect()
            service.router?.runProbeCycle(LaunchTrigger.STARTUP)
            return
        }
        // Recorded before the restart, so a failed restart does not retrigger for the same
        // network.
        service.lastTransportType = info.transportType
        service.lastDnsSignature = dnsSig
        service.handoverInProgress.set(true)
        try {
            val settings = VpnUtils.loadSettings(service.applicationContext)
            val profile = if (info.isMetered()) ConnectionProfile.MOBILE_SPEED else ConnectionProfile.STANDARD_SPEED
            service.tlsFragApplied = false
            service.allVpnBlockedApplied = false
            // A handover drops port overrides: the same empty map goes to the service, router and
            // generator.
            val handoverPorts = emptyMap<String, Int>()
            service.lastAppliedPortOverrides = handoverPorts
            val router = service.router
            router?.setOverrides(handoverPorts)
            val files = ConfigGenerator.generate(service.applicationContext, settings, info.isMetered(), info.dnsServers, info.groupKey(), false, handoverPorts, false)
            service.generatedFiles = files
            ProbeUtils.appendLog("singbox", "[handover] network switched -> " + info.transportType + ", default=" + files.defaultTag)
            // Null when no transport carries the default tag.
            val primaryTransport = files.transports.firstOrNull { it.tag == files.defaultTag }
            AppStateHolder.updateState(HandoverState(files, primaryTransport, info, profile, 0))
            service.startCoreProcesses(files)
            service.waitForCoreReady(2500)
            service.router?.resetActiveTag(files.defaultTag)
            service.router?.let { withContext(Dispatchers.IO) { it.applyNetwork(info) } }
        } catch (e: Throwable) {
            service.handoverInProgress.set(false)
            throw e
        }
        service.handoverInProgress.set(false)
    }
}
