package com.obnemex.app;

public final class ConnectionStateUpdater implements kotlin.jvm.functions.Function1 {
    public final NetworkEnvInfo state;

    public final int _case;

    public ConnectionStateUpdater(NetworkEnvInfo state, int _case) {
        this._case = _case;
        this.state = state;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this._case) {
            case 0:
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, this.state, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, "Ожидание сети...", null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -32773, 4095);
            case 1:
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, this.state, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -5, 4095);
            default:
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, this.state, null, null, null, null, "", "—", 0.0, 0L, 0L, 0L, 0L, 0L, "Отключено", null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -458632, 4095);
        }
    }
}
