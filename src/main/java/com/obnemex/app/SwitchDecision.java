/*
 * Holds the outcome of a switch decision as an immutable value: whether to switch, whether to
 * close open connections, and a reason text. Two decisions are equal when all three fields match.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class SwitchDecision {
    public final boolean shouldSwitch;
    public final boolean shouldCloseConnections;
    /**
     * hashCode calls reason.hashCode(), so an instance that will be hashed needs a non-null
     * reason. equals and toString both accept null.
     */
    public final String reason;

    public SwitchDecision(boolean shouldSwitch, boolean shouldCloseConnections, String reason) {
        this.shouldSwitch = shouldSwitch;
        this.shouldCloseConnections = shouldCloseConnections;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SwitchDecision)) {
            return false;
        }
        SwitchDecision other = (SwitchDecision) o;
        if (this.shouldSwitch != other.shouldSwitch) {
            return false;
        }
        if (shouldCloseConnections != other.shouldCloseConnections) {
            return false;
        }
        if (!Intrinsics.areEqual(reason, other.reason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. With shouldSwitch true and
        // shouldCloseConnections false, the result is (1231*31 + 1237)*31 = 1221338 plus the
        // reason's hash.
        int h = (Boolean.hashCode(shouldSwitch) * 31 + Boolean.hashCode(shouldCloseConnections)) * 31;
        return reason.hashCode() + h;
    }

    @Override
    public final String toString() {
        return new StringBuilder("SwitchDecision(shouldSwitch=").append(shouldSwitch).append(", shouldCloseConnections=")
                .append(shouldCloseConnections).append(", reason=").append(reason).append(")").toString();
    }
}
