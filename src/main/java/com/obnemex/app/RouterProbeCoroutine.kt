package com.obnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun probeRouter(service: ObneMexService, msg: String, autoRankPenalty: Double, millis: Long, ignoreSwitchPolicy: Boolean) {
    // Returns without work when the service has no router; the job runs on IO.
    val r = service.router ?: return
    withContext(Dispatchers.IO) {
        com.obnemex.app.AdoptChannelJob(msg, ignoreSwitchPolicy, autoRankPenalty, millis).run(r)
    }
}
