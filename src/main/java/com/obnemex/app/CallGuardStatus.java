/*
 * Immutable record of a call guard's state: whether it is active, whether traffic is flowing now,
 * the count of active streams and a reason text, with equality, hashing and text form built from
 * all four fields.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class CallGuardStatus {
    public final boolean active;
    public final boolean flowingNow;
    public final int activeStreams;
    public final String reason;

    public CallGuardStatus(boolean active, boolean flowingNow, int activeStreams, String reason) {
        this.active = active;
        this.flowingNow = flowingNow;
        this.activeStreams = activeStreams;
        this.reason = reason;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CallGuardStatus)) {
            return false;
        }
        CallGuardStatus callGuardStatus = (CallGuardStatus) obj;
        // reason is compared with a null-aware check, while the other three fields are compared
        // directly.
        if (this.active != callGuardStatus.active || this.flowingNow != callGuardStatus.flowingNow || this.activeStreams != callGuardStatus.activeStreams || !Intrinsics.areEqual(this.reason, callGuardStatus.reason)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the fields in the order active, flowingNow, activeStreams with multiplier 31, then
        // adds the reason's hash; for example true, false, 2 gives ((1231*31+1237)*31+2)*31 =
        // 37861540 plus the reason hash.
        return this.reason.hashCode() + ((Boolean.hashCode(this.active) * 31 + Boolean.hashCode(this.flowingNow)) * 31 + Integer.hashCode(this.activeStreams)) * 31;
    }

    public final String toString() {
        return "CallGuardStatus(active=" + this.active + ", flowingNow=" + this.flowingNow + ", activeStreams=" + this.activeStreams + ", reason=" + this.reason + ")";
    }
}
