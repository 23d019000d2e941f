/*
 * Copies a state snapshot for one of two updates chosen by kind. Kind 0 passes a status text and a
 * message that both show count out of five (count 3 gives "3/5"). Every other kind passes count as
 * a numeric field instead.
 */
package com.obnemex.app;

public final class StateTransform implements kotlin.jvm.functions.Function1 {
    public final int count;
    public final int kind;

    public StateTransform(int count, int kind) {
        this.kind = kind;
        this.count = count;
    }

    @Override
    public final Object invoke(Object state) {
        VpnStateSnapshot s = (VpnStateSnapshot) state;
        switch (kind) {
            case 0:
                return VpnStateSnapshot.copy(s, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, "Починено (" + count + "/5 ОК)", null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, "Починено: " + count + "/5 сервисов доступны", null, false, null, false, false, 0, 0, 0L, 0L, -32769, 4091);
            default:
                return VpnStateSnapshot.copy(s, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, count, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -16777217, 4095);
        }
    }
}
