/*
 * Runs AdoptChannelJob with the given tag and measurements against the router on the IO
 * dispatcher, returning when there is no router.
 */
package com.obnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun probeRouter(service: ObneMexService, tag: String, mbps: Double, ttfbMs: Long, ignoreSwitchPolicy: Boolean) {
    val router = service.router ?: return
    withContext(Dispatchers.IO) {
        AdoptChannelJob(tag, ignoreSwitchPolicy, mbps, ttfbMs).run(router)
    }
}
