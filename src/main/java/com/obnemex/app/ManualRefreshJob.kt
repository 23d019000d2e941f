package com.obnemex.app

suspend fun ManualRefreshJob(owner: ChannelManager) {
    // Reapplies the configuration with ProbeMode.MANUAL; nothing else happens here.
    owner.applyConfig(LaunchTrigger.MANUAL)
}
