/*
 * Runs the router's forceSwitch on the IO dispatcher, and does nothing when there is no router.
 */
package com.obnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun initRouter(service: ObneMexService) {
    val router = service.router ?: return
    withContext(Dispatchers.IO) { router.forceSwitch() }
}
