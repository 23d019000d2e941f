package com.obnemex.app

/**
 * Passes only network.isCellular() to config.prober, not the network itself.
 */
private suspend fun reportSender(config: ChannelManager, channel: TransportSpec, minMbps: Double, connectMs: Int, readMs: Int, windowMs: Long, network: NetworkEnvInfo, url: String): Any = config.prober.probe(channel, minMbps, connectMs, readMs, windowMs, network.isCellular(), url)
