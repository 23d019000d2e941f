/*
 * Passes one core log line to the channel manager, then lowers the service's in-flight log handler
 * count.
 */
package com.obnemex.app

class CoreLogLineHandler(
    private val vpnService: ObneMexService,
    private val channelManager: ChannelManager,
    private val reason: String,
) {
    suspend fun run() {
        try {
            channelManager.handleCoreLogLine(reason)
        } finally {
            // In finally, so the count also drops when handling the line throws.
            vpnService.logHandlerInFlight.decrementAndGet()
        }
    }
}
