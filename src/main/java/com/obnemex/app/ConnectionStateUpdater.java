/*
 * Maps a state snapshot to a copy that carries the given network environment, with kind choosing
 * one of three copy calls. Kind 0 also passes the waiting-for-network status text, and kind 1
 * passes only the environment. Any other kind also passes an empty string, a dash and the
 * disconnected status text.
 */
package com.obnemex.app;

public final class ConnectionStateUpdater implements kotlin.jvm.functions.Function1 {
    public final NetworkEnvInfo networkEnv;

    /**
     * Chooses the branch in invoke; every value other than 0 and 1 takes the default branch.
     */
    public final int kind;

    public ConnectionStateUpdater(NetworkEnvInfo networkEnv, int kind) {
        this.kind = kind;
        this.networkEnv = networkEnv;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, this.networkEnv, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, "Ожидание сети...", null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -32773, 4095);
            case 1:
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, this.networkEnv, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -5, 4095);
            default:
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, this.networkEnv, null, null, null, null, "", "—", 0.0, 0L, 0L, 0L, 0L, 0L, "Отключено", null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -458632, 4095);
        }
    }
}
