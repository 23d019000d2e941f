package com.obnemex.app

suspend fun ManualRefreshJob(owner: ChannelManager) {
    // Runs a probe round with LaunchTrigger.MANUAL; nothing else happens here.
    owner.runProbeCycle(LaunchTrigger.MANUAL)
}
