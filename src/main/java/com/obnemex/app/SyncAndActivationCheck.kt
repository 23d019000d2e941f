/*
 * Runs each fetch on Dispatchers.IO in a fixed order. Ordinary failures are swallowed so later
 * steps still run, while cancellation is always rethrown. It then reads the stored cluster status
 * to publish a new app state. Last, it asks ActivationRepository whether access still holds and
 * stops the service's VPN only when both the refreshed result and the current check say no.
 */
package com.obnemex.app

// Background refresh of config, lease, status and routing policy, then re-checks activation
class SyncAndActivationCheck(private val service: ObneMexService) {
    suspend operator fun invoke() {
        val oldConfigVersion = ConfigFetcher.getConfigVersion(service.applicationContext)
        // A failed fetch yields null, which skips the log below.
        val newConfigVersion = try { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { ClientConfigFetcher(service.applicationContext, false).invoke() } } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { null }
        // Logs only an increase: old 3 and new 4 logs, while new 3 or null does not.
        if (newConfigVersion != null && newConfigVersion > oldConfigVersion) {
            ProbeUtils.appendLog("singbox", "[config-sync] new profile v$newConfigVersion received in background")
        }

        try { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { (LeaseFetcher(false, service.applicationContext, "", null) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?).invoke(this) } } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch(ignored: Exception) {}

        try { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { (StatusLoader(service.applicationContext, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?).invoke(this) } } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch(ignored: Exception) {}

        try { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { RoutingPolicyFetcher(service.applicationContext, false).invoke() } } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch(ignored: Exception) {}

        val statusRoot = ConfigFetcher.loadClusterStatus(service.applicationContext)
        // A missing status, a missing key or the literal string "null" each give an empty beacon
        // URL.
        val beaconUrl = statusRoot?.optString("beacon", "")?.takeIf { it != "null" } ?: ""
        AppStateHolder.updateState(StateReducer(2, beaconUrl))

        try {
            val activation = ActivationRepository.refreshActivation(service.applicationContext)
            if (activation != null && !activation.ok) {
                // Stops only when the refresh reports not ok and the local check also fails, so
                // neither result alone stops the VPN.
                if (!ActivationRepository.isActivatedNow(service.applicationContext)) {
                    ProbeUtils.appendLog("singbox", "[activation-gate] access revoked/expired (${activation.status}), stopping VPN")
                    service.stopVpn()
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch(ignored: Exception) {}
    }
}
