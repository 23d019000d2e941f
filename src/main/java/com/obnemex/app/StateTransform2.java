/*
 * One Function1 whose kind, fixed at construction, picks one of several small transforms. Kinds 0
 * to 4 and 9 return a copy of a VpnStateSnapshot with some fields replaced. Kinds 5, 7 and 8, and
 * any number not listed, format a Byte as two lowercase hex digits. Kind 6 returns Unit without
 * using its argument.
 */
package com.obnemex.app;

public final class StateTransform2 implements kotlin.jvm.functions.Function1 {
    public final int kind;

    public StateTransform2(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // Snapshot cases pass the same null, false and zero arguments except at the
                // positions they change and in the two trailing integers given to copy.
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L,
                        null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false,
                        null, null, false, null, false, false, 0, 0, 0L, 0L, -536870913, 4095);
            case 1:
                // Sets a fixed status text and one boolean true in the same copy call.
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L,
                        "\u041f\u043e\u0440\u0442\u0430\u043b \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438 Wi-Fi \u2014 VPN \u043d\u0430 \u043f\u0430\u0443\u0437\u0435",
                        null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false,
                        null, null, false, null, true, false, 0, 0, 0L, 0L, -32769, 4031);
            case 2:
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L,
                        null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false,
                        false, null, null, false, null, false, false, 0, 0, 0L, 0L, -1, 4031);
            case 3:
                // Sets a different fixed status text in the same position that case 1 uses,
                // without the boolean that case 1 sets.
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L,
                        "\u041f\u043e\u0447\u0438\u043d\u043a\u0430: \u0441\u0431\u0440\u043e\u0441 DNS/\u0441\u043e\u043a\u0435\u0442\u043e\u0432 \u0438 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043a\u0430\u043d\u0430\u043b\u043e\u0432...",
                        null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null,
                        null, false, null, false, false, 0, 0, 0L, 0L, -32769, 4095);
            case 4:
                // This text goes into a later string position than the texts set in cases 1 and 3.
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L,
                        null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false,
                        "\u0417\u0430\u043f\u0443\u0449\u0435\u043d \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u043c",
                        null, false, null, false, false, 0, 0, 0L, 0L, -1, 4091);
            case 5:
                // %02x prints a Byte as its unsigned value in two lowercase digits: 10 gives 0a
                // and -1 gives ff.
                return String.format("%02x", (Byte) obj);
            case 6:
                // The line is ignored
                return kotlin.Unit.INSTANCE;
            case 7:
                return String.format("%02x", (Byte) obj);
            case 8:
                return String.format("%02x", (Byte) obj);
            case 9:
                // Sets a boolean position to true, different from the one case 1 sets.
                return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L,
                        null, null, false, false, null, null, null, true, 0, null, null, null, null, 0L, false, false,
                        null, null, false, null, false, false, 0, 0, 0L, 0L, -8388609, 4095);
            default:
                // Any kind not listed, including negative numbers, formats a byte, so the argument
                // must be a Byte or the cast throws ClassCastException.
                return String.format("%02x", (Byte) obj);
        }
    }
}
