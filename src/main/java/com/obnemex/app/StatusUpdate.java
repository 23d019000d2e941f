/*
 * Builds the next VpnStateSnapshot as a copy of the current one, choosing the update by kind;
 * first and second carry that update's data, and their types depend on kind. Kind 0 starts a
 * channel speed check, kind 1 passes a string and a list, kind 2 switches to a backup channel, and
 * every other kind records a Wi-Fi switch.
 */
package com.obnemex.app;

import java.util.List;

public final class StatusUpdate implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public StatusUpdate(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object input) {
        String label;
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                VpnStateSnapshot state = (VpnStateSnapshot) input;
                GeneratedFiles generatedFiles = (GeneratedFiles) first;
                String defaultTag = generatedFiles.defaultTag;
                TransportSpec transportSpec = (TransportSpec) second;
                // The label falls back to the default tag when there is no spec or the spec has no
                // display name: with defaultTag "x" and second null, both tag and label become
                // "x".
                if (transportSpec == null || (label = transportSpec.displayName) == null) {
                    label = defaultTag;
                }
                // Also passes emergencyTgFallback from the generated files, along with a Russian
                // status about checking channel speed.
                return VpnStateSnapshot.copy(state, true, false, null, null, null, null, null, defaultTag, label, 0.0d, 0L, 0L, 0L, 0L, 0L, "Проверяем скорость каналов...", null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, generatedFiles.emergencyTgFallback, false, false, 0, 0, 0L, 0L, -63876, 4063);
            case 1:
                VpnStateSnapshot state2 = (VpnStateSnapshot) input;
                // first is cast to String and second to List, and no status text is passed.
                return VpnStateSnapshot.copy(state2, false, false, null, null, null, null, null, null, null, 0.0d, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, (String) first, (List) second, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -6291457, 4095);
            case 2:
                VpnStateSnapshot state3 = (VpnStateSnapshot) input;
                TransportSpec backup = (TransportSpec) second;
                // first supplies the tag and second the backup's display name, with a Russian
                // status saying the channel failed and traffic switched to the backup.
                return VpnStateSnapshot.copy(state3, false, false, null, null, null, null, null, (String) first, backup.displayName, 0.0d, 0L, 0L, 0L, 0L, 0L, "Канал упал — переключено на резервный", null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -33153, 4095);
            // Every kind other than 0, 1 and 2 lands here, with first a NetworkEnvInfo and second a
            // TransportSpec.
            default:
                VpnStateSnapshot state4 = (VpnStateSnapshot) input;
                TransportSpec target = (TransportSpec) second;
                NetworkEnvInfo networkEnv = (NetworkEnvInfo) first;
                // Only this branch passes a NetworkEnvInfo; the status names the switch from YC to
                // the target's display name.
                StringBuilder sb = new StringBuilder("Wi-Fi: переключено с YC на ");
                String displayName = target.displayName;
                sb.append(displayName);
                return VpnStateSnapshot.copy(state4, false, false, networkEnv, null, null, null, null, target.tag, displayName, 0.0d, 0L, 0L, 0L, 0L, 0L, sb.toString(), null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -33157, 4095);
        }
    }
}
