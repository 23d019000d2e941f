/*
 * Keeps one MutableStateFlow of VpnStateSnapshot for the whole process, and the static initializer
 * gives it a default snapshot before any code can read it. Readers such as the widget provider
 * call sharedState.getValue() directly. Writers go through updateState, which applies a transform
 * inside a compare-and-set retry loop, so a writer whose read went stale retries instead of
 * overwriting a newer value.
 */
package com.obnemex.app;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Process-wide VPN state, held in sharedState.
 */
public abstract class AppStateHolder {

    public static final MutableStateFlow<VpnStateSnapshot> sharedState;

    static {
        // The same empty list instance is reused for several arguments below, and emptyMap() is
        // used for the map arguments.
        kotlin.collections.EmptyList emptyList = kotlin.collections.EmptyList.INSTANCE;
        // Network info starts as "unknown" with empty strings, zeros and false flags.
        NetworkEnvInfo networkEnvInfo = new NetworkEnvInfo("unknown", "", "", "", "", 0, 0, false, null, emptyList, false, "", 0, false, false, false, "unknown", emptyList);
        ConnectionProfile connectionProfile = ConnectionProfile.STANDARD_SPEED;
        RoutingMode routingMode = RoutingMode.SMART_RU;
        ExitRoutePreference exitRoutePreference = ExitRoutePreference.AUTO;
        // Default snapshot: STANDARD_SPEED profile, SMART_RU routing, AUTO exit preference, zeroed
        // numeric fields, empty collections and nulls for optional values.
        VpnStateSnapshot defaultState = new VpnStateSnapshot(false, false, networkEnvInfo, connectionProfile, null, routingMode, exitRoutePreference, "", "\u2014", 0.0d, 0L, 0L, 0L, 0L, 0L, "\u041a\u043e\u0441\u043d\u0438\u0442\u0435\u0441\u044c \u0441\u0444\u0435\u0440\u044b, \u0447\u0442\u043e\u0431\u044b \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0430\u0449\u0438\u0442\u0443", "", false, false, "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0442\u0438\u043f \u0442\u0435\u0441\u0442\u0430 \u2014 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438 \u0443\u0439\u0434\u0443\u0442 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440", "", "", emptyList, false, 0, kotlin.collections.MapsKt.emptyMap(), emptyList, null, emptyList, 0L, null, 0L, false, false, "", kotlin.collections.MapsKt.emptyMap(), false, null, false, false, 0, 0, 0L, 0L);
        sharedState = StateFlowKt.MutableStateFlow(defaultState);
    }

    /**
     * Re-reads the state and re-runs transform until compareAndSet accepts the pair. Because transform may run
     * several times per call, it should have no side effects.
     */
    public static void updateState(Function1<? super VpnStateSnapshot, ?> transform) {
        MutableStateFlow state;
        Object current;
        Object next;
        do {
            state = sharedState;
            // The value read here is the expected value for compareAndSet below. If another writer
            // replaces it first, compareAndSet returns false and the loop reads and transforms
            // again.
            current = state.getValue();
            next = ((Function1) transform).invoke(current);
            // On both sides, null is replaced with the shared marker before compareAndSet is called.
            kotlinx.coroutines.internal.Symbol nullMarker = kotlinx.coroutines.flow.internal.NullSurrogateKt.NULL;
            if (current == null) {
                current = nullMarker;
            }
            if (next == null) {
                next = nullMarker;
            }
        } while (!state.compareAndSet(current, next));
    }
}
