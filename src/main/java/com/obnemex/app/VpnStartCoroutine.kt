/*
 * Brings the VPN up in a fixed order. It waits for earlier jobs, stops the old core and waits for
 * its ports, then snapshots network info and app state. Next it generates config files, starts the
 * core, builds the TUN interface and hands its descriptor to TProxyService. Only once the tunnel
 * runs are the router, network and wake callbacks, traffic monitor and watchdog set up on the
 * service. Cancellation is rethrown after TUN and tproxy are released; any other exception records
 * an error state and calls stopVpn.
 */
package com.obnemex.app

import android.content.Context
import hev.htproxy.TProxyService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Body of the VPN start coroutine: restarts the core, builds the TUN interface and starts the tunnel.
 */
internal class VpnStartCoroutine(
    private val previousStop: Job?,
    private val previousStart: Job?,
    private val service: ObneMexService,
    private val settings: RelaySettings,
) {

    /**
     * An extension on CoroutineScope so the ensureActive checks refer to the scope this body runs
     * in; each check follows a long wait or precedes a step that is hard to undo.
     */
    suspend fun CoroutineScope.run() {
        try {
            // The previous stop and start jobs must finish first, so they cannot tear
            // down the core this run is about to start.
            previousStop?.join()
            previousStart?.join()
            // The old core is stopped first, so the port wait below can see its ports freed.
            service.stopCoreOnly(false, false)
            // ждём освобождения локальных портов перед запуском нового ядра
            service.waitForPortsReleased(
                listOf(
                    11800,
                    11826,
                    11832,
                    19090,
                ),
                1500L,
            )
            ensureActive()
            val netInfo = NetworkInfoProvider.current(service.applicationContext)
            service.lastTransportType = netInfo.transportType
            service.lastDnsSignature = netInfo.dnsServers.joinToString(",")
            AppStateHolder.updateState(ConnectionStateUpdater(netInfo, 1))
            // The generator is reset and its low-data flags are assigned before generate is
            // called; the auto option defaults to true and the manual mode to false.
            ConfigGenerator.reset()
            val lowDataMode = service.applicationContext
                .getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE).getBoolean("low_data_mode", false)
            val lowDataAutoOnYcEnabled = service.applicationContext
                .getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE)
                .getBoolean("low_data_auto_on_yc", true)
            ConfigGenerator.lowDataAutoOnYc = lowDataAutoOnYcEnabled
            // Whether the route runs in low-data mode depends on both preferences and on the
            // currently active tag.
            val lowDataRouteActive = ObneMexService.resolveLowDataMode(
                lowDataMode,
                lowDataAutoOnYcEnabled,
                AppStateHolder.sharedState.value.activeTag,
            )
            ConfigGenerator.lowDataMode = lowDataRouteActive
            // State is read once, so the values passed to generate are the same ones stored on the
            // service as applied.
            val state = AppStateHolder.sharedState.value
            val tlsFragment = state.tlsFallbackActive
            val allVpnBlocked = state.allVpnBlocked
            @Suppress("UNCHECKED_CAST") val portOverrides = state.portOverrides as Map<String, Int>
            val files = ConfigGenerator
                .generate(service.applicationContext, settings, netInfo.isCellular, netInfo.dnsServers, netInfo.groupKey(), tlsFragment, portOverrides, allVpnBlocked)
            service.generatedFiles = files
            service.tlsFragApplied = tlsFragment
            service.allVpnBlockedApplied = allVpnBlocked
            service.lastAppliedPortOverrides = portOverrides
            service.startCoreProcesses(files)
            service.waitForCoreReady(2500L)
            val builder = service.Builder()
                .setSession(service.getString(R.string.app_name))
                .setMtu(1280)
                .addAddress("10.0.0.2", 30)
                .addRoute("0.0.0.0", 0)
            // IPv6 is optional: if adding its address or route throws, the tunnel stays IPv4-only
            // with the /30 address and default route above.
            runCatching {
                builder.addAddress("fd00:10:0:2::2", 126)
                builder.addRoute("::", 0)
            }
            if (settings.routingMode == RoutingMode.PRIVACY_MAX) {
                builder.addDnsServer("1.1.1.1")
                builder.addDnsServer("9.9.9.9")
            } else {
                builder.addDnsServer("1.1.1.1")
                builder.addDnsServer("8.8.8.8")
            }
            // Blank names and the own package are skipped, and each add is wrapped so that a
            // package that is not installed, for which Android throws, does not abort the start.
            if (settings.routingMode == RoutingMode.SELECTED_APPS && settings.selectedPackages.isNotEmpty()) {
                for (pkg in settings.selectedPackages) {
                    if (!pkg.isBlank() && pkg != service.packageName) {
                        runCatching { builder.addAllowedApplication(pkg) }
                    }
                }
            } else if (settings.routingMode == RoutingMode.SMART_RU || settings.routingMode == RoutingMode.RU_CIS_BYPASS) {
                for (pkg in settings.excludedPackages) {
                    if (!pkg.isBlank() && pkg != service.packageName) {
                        runCatching { builder.addDisallowedApplication(pkg) }
                    }
                }
            }
            // The own package stays outside the tunnel: left off the allowed list above, or disallowed here. The
            // framework refuses allowed apps on a builder that has disallowed ones, so this comes after the lists.
            if (!(settings.routingMode == RoutingMode.SELECTED_APPS && settings.selectedPackages.isNotEmpty())) {
                // Not wrapped in runCatching, so a failure here reaches the outer catch and stops
                // the VPN.
                builder.addDisallowedApplication(service.packageName)
            }
            AppStateHolder.updateState(ModeUpdateLambda(settings, 1))
            ensureActive()
            // establish returns null when VPN permission has not been granted, and the throw turns
            // that into an error state through the outer catch.
            val tunFd = builder.establish() ?: throw IllegalStateException("Нет разрешения на VPN")
            val started = try {
                // Under coreLock the TUN swap and the tproxy start happen together; the previous
                // interface is closed, and if tproxy fails, the new descriptor is closed and
                // cleared again.
                synchronized(service.coreLock) {
                    ensureActive()
                    val prevTun = service.tunInterface
                    if (prevTun != null) runCatching { prevTun.close() }
                    service.tunInterface = tunFd
                    TProxyService.TProxyStartService(files.tproxyConfig.absolutePath, tunFd.fd).also { ok ->
                        if (ok) service.tproxyRunning = true
                        else {
                            runCatching { tunFd.close() }
                            service.tunInterface = null
                        }
                    }
                }
            } catch (ce: CancellationException) {
                // запуск отменён: останавливаем tproxy и закрываем только что созданный TUN
                synchronized(service.coreLock) {
                    // Cancellation raised by ensureActive inside the lock leaves tproxy stopped
                    // and the new descriptor closed; the service field is cleared only if it still
                    // holds this descriptor.
                    if (service.tproxyRunning) {
                        runCatching { TProxyService.TProxyStopService() }
                        service.tproxyRunning = false
                    }
                    runCatching { tunFd.close() }
                    if (service.tunInterface === tunFd) service.tunInterface = null
                }
                throw ce
            }
            if (!started) throw IllegalStateException("Не удалось запустить туннель TUN")
            // The router gets the same port overrides used for the config before it is published
            // on the service.
            val router = ChannelManager(service.applicationContext, files.transports, files.defaultTag, VpnCallbacks(3, service))
            router.setOverrides(portOverrides)
            service.router = router
            service.registerNetworkHandoverCallback()
            service.registerWakeReceivers()
            val currentTransport = files.transports.firstOrNull { c -> c.tag == files.defaultTag }
            service.applicationContext.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE).edit().putBoolean("was_connected", true).apply()
            AppStateHolder.updateState(StatusUpdate(files, 0, currentTransport))
            service.updateNotification("Подключено • замер каналов...")
            ObneMexTileService.requestTileUpdate(service.applicationContext)
            service.startTrafficMonitor()
            // Launched in the service scope rather than this one, so the watchdog outlives this
            // start job.
            service.probeJob = service.scope.launch { SelfHealWatchdog(service, router, netInfo, settings, null).run(this) }
        } catch (ce: CancellationException) {
            // Rethrown so that a cancelled start is not reported as an error and does not call
            // stopVpn.
            throw ce
        } catch (e: Exception) {
            AppStateHolder.updateState(StateReducer(1, e))
            service.stopVpn()
        }
    }
}
