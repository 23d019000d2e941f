package com.obnemex.app

/**
 * The state after a network handover regenerated the configs: connected on the new default channel, on the new
 * network, with the profile chosen for it and the fallback of the new configs. Kind 0 is the handover's form.
 */
class HandoverState(
    private val files: GeneratedFiles,
    private val primary: TransportSpec?,
    private val network: NetworkEnvInfo,
    private val profile: ConnectionProfile,
    private val kind: Int,
) : (VpnStateSnapshot) -> VpnStateSnapshot {
    override fun invoke(state: VpnStateSnapshot): VpnStateSnapshot {
        val withFiles = StatusUpdate(files, 0, primary).invoke(state) as VpnStateSnapshot
        val withNetwork = ConnectionStateUpdater(network, 1).invoke(withFiles) as VpnStateSnapshot
        return VpnStateSnapshot.copy(withNetwork, false, false, null, profile, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -9, 4095)
    }
}
