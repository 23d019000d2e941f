/*
 * Runs a full ChannelProbeJob for the given trigger under roundLock, returning at once if another
 * round holds it.
 */
package com.obnemex.app

import kotlinx.coroutines.coroutineScope

class VpnStartupJob(
    private val trigger: LaunchTrigger,
    private val manager: ChannelManager,
) {
    suspend fun run() {
        if (!manager.roundLock.tryLock()) return
        try {
            coroutineScope {
                ChannelProbeJob(trigger, manager).run()
            }
        } finally {
            manager.roundLock.unlock()
        }
    }
}
