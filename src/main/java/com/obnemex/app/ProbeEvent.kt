package com.obnemex.app

/**
 * The state after a fast start: the primary channel's result becomes the active one (tag, name,
 * speed, TTFB, "connected, refining" note), with the network, the profile, every result and the
 * node rows of the ranked results.
 */
class ProbeEvent(
    private val network: NetworkEnvInfo,
    private val manager: ChannelManager,
    private val channel: TransportSpec,
    private val primaryResult: ProbeResult,
    private val profile: ConnectionProfile,
    private val selectedTag: String,
    private val allResults: List<ProbeResult>,
    private val ranked: List<ProbeResult>,
) : (VpnStateSnapshot) -> VpnStateSnapshot {
    override fun invoke(state: VpnStateSnapshot): VpnStateSnapshot {
        val active = StateReducer(9, primaryResult).invoke(state) as VpnStateSnapshot
        val rows = ArrayList(ChannelManager.buildRows(ranked.ifEmpty { allResults }, manager.regionSource()))
        // cleared bits take the argument: networkEnv (2), profile (3), activeTag (7), activeName (8),
        // results (26), nodeSummaries (28): copy's bits follow the constructor, so diagSummary's bit 20 counts though copy takes none
        val mask = (1 shl 2 or (1 shl 3) or (1 shl 7) or (1 shl 8) or (1 shl 26) or (1 shl 28)).inv()
        return VpnStateSnapshot.copy(
            active, false, false, network, profile, null, null, null, selectedTag, channel.displayName, 0.0, 0L, 0L, 0L, 0L, 0L, null, null,
            false, false, null, null, null, false, 0, null, allResults, null, rows, 0L, false, false, null, null, false,
            null, false, false, 0, 0, 0L, 0L, mask, 4095,
        )
    }
}
