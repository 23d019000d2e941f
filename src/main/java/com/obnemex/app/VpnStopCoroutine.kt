package com.obnemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Body of the VPN stop coroutine: stops the core and refreshes state, tile and widgets.
 */
internal class VpnStopCoroutine(
    private val previousStop: Job?,
    private val previousStart: Job?,
    private val service: ObneMexService,
) {

    /**
     * The previous stop and start jobs finish before the core stops. State, tile and
     * widgets are refreshed before the final stop.
     */
    suspend fun CoroutineScope.run() {
        previousStop?.join()
        previousStart?.join()
        service.stopCoreOnly(false, false)
        val netInfo = NetworkInfoProvider.current(service.applicationContext)
        AppStateHolder.updateState(ConnectionStateUpdater(netInfo, 2))
        ObneMexTileService.requestTileUpdate(service.applicationContext)
        WidgetUpdater.updateAllWidgets(service.applicationContext)
        // The final service stop runs on the Main dispatcher.
        withContext(Dispatchers.Main) {
            ServiceStopCoroutine(service, null).invoke(this, null)
        }
    }
}
