package com.obnemex.app

import com.obnemex.app.NetworkEnvInfo as NetworkInfo

/**
 * Passes only provider.isCellular() to config.monitorJob, not the provider itself.
 */
private suspend fun reportSender(config: ChannelManager, owner: TransportSpec, stabilityRatio: Double, attemptsCount: Int, delayMs: Int, timestamp: Long, provider: NetworkInfo, networkType: String): Any = config.monitorJob.runProbe(owner, stabilityRatio, attemptsCount, delayMs, timestamp, provider.isCellular(), networkType)
