package com.obnemex.app

/**
 * Mirrors the settings a start applies into the state: routing mode, exit preference, pinned server and the OLED
 * contrast flag. Kind 1 is the start sequence's form, the only one in use.
 */
class ModeUpdateLambda(private val settings: RelaySettings, private val kind: Int) : (VpnStateSnapshot) -> VpnStateSnapshot {
    override fun invoke(state: VpnStateSnapshot): VpnStateSnapshot =
        VpnStateSnapshot.copy(state, false, false, null, null, null, settings.routingMode, settings.exitPreference, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, settings.pinnedServer, null, 0L, settings.oledHighContrast, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -134217825, 4094)
}
