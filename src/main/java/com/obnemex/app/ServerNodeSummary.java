/*
 * Describes one server node for display, pairing text fields with a round-trip time, a count of
 * passing apps and a numeric score, all fixed at construction. Only displayName and flag are
 * null-checked. equals compares all ten fields, hashCode also mixes in a constant app total of 5
 * that no field stores, and toString prints that constant as appTotalCount.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class ServerNodeSummary {
    public final String nodeId;
    public final String displayName;
    public final String flag;
    public final String status;
    public final String badge;
    public final String label;
    public final long rttMs;
    public final int appOkCount;
    public final String bestTag;
    public final double score;

    public ServerNodeSummary(String nodeId, String displayName, String flag, String status, String badge, String label, long rttMs, int appOkCount, String bestTag, double score) {
        // Kotlin's null check throws if displayName or flag is null. The other strings are stored
        // unchecked, even though hashCode later calls hashCode on each of them.
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(flag, "flag");
        this.nodeId = nodeId;
        this.displayName = displayName;
        this.flag = flag;
        this.status = status;
        this.badge = badge;
        this.label = label;
        this.rttMs = rttMs;
        this.appOkCount = appOkCount;
        this.bestTag = bestTag;
        this.score = score;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerNodeSummary)) {
            return false;
        }
        ServerNodeSummary serverNodeSummary = (ServerNodeSummary) obj;
        // score is compared with Double.compare rather than ==, so two NaN scores count as equal
        // and 0.0 differs from -0.0. This keeps equals consistent with Double.hashCode.
        if (!Intrinsics.areEqual(this.nodeId, serverNodeSummary.nodeId) || !Intrinsics.areEqual(this.displayName, serverNodeSummary.displayName) || !Intrinsics.areEqual(this.flag, serverNodeSummary.flag) || !Intrinsics.areEqual(this.status, serverNodeSummary.status) || !Intrinsics.areEqual(this.badge, serverNodeSummary.badge) || !Intrinsics.areEqual(this.label, serverNodeSummary.label) || this.rttMs != serverNodeSummary.rttMs || this.appOkCount != serverNodeSummary.appOkCount || !Intrinsics.areEqual(this.bestTag, serverNodeSummary.bestTag) || Double.compare(this.score, serverNodeSummary.score) != 0) {
            return false;
        }
        return true;
    }

    // The total app count is a fixed 5 and is hashed as a constant.
    @Override
    public final int hashCode() {
        // Uses the same 31-multiplier fold in field order, with the constant placed between
        // appOkCount and bestTag and score added last without a further multiplication.
        return Double.hashCode(this.score) + (((((((((this.nodeId.hashCode() * 31 + this.displayName.hashCode()) * 31 + this.flag.hashCode()) * 31 + this.status.hashCode()) * 31 + this.badge.hashCode()) * 31 + this.label.hashCode()) * 31 + Long.hashCode(this.rttMs)) * 31 + Integer.hashCode(this.appOkCount)) * 31 + Integer.hashCode(5)) * 31 + this.bestTag.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "ServerNodeSummary(nodeId=" + this.nodeId + ", displayName=" + this.displayName + ", flag=" + this.flag
                + ", status=" + this.status + ", badge=" + this.badge + ", label=" + this.label + ", rttMs="
                + this.rttMs + ", appOkCount=" + this.appOkCount + ", appTotalCount=5, bestTag=" + this.bestTag
                + ", score=" + this.score + ")";
    }
}
