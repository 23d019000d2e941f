/*
 * Immutable row for one service's health result: id, title, an ok flag, speed in Mbps, a node
 * label and detail text. Its equals, hashCode and toString cover all six fields.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceHealthRow {
    public final boolean ok;
    public final double speedMbps;
    public final String detail;
    public final String id;
    public final String nodeLabel;
    public final String title;

    /**
     * Only nodeLabel and detail are null-checked here, but hashCode also dereferences id and
     * title, so all four must be non-null for hashing.
     */
    public ServiceHealthRow(String id, String title, boolean ok, double speedMbps, String nodeLabel, String detail) {
        Intrinsics.checkNotNullParameter(nodeLabel, "nodeLabel");
        Intrinsics.checkNotNullParameter(detail, "detail");
        this.id = id;
        this.title = title;
        this.ok = ok;
        this.speedMbps = speedMbps;
        this.nodeLabel = nodeLabel;
        this.detail = detail;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceHealthRow)) {
            return false;
        }
        ServiceHealthRow serviceHealthRow = (ServiceHealthRow) obj;
        // speedMbps is compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // which is consistent with Double.hashCode.
        if (!Intrinsics.areEqual(this.id, serviceHealthRow.id) || !Intrinsics.areEqual(this.title, serviceHealthRow.title) || this.ok != serviceHealthRow.ok || Double.compare(this.speedMbps, serviceHealthRow.speedMbps) != 0 || !Intrinsics.areEqual(this.nodeLabel, serviceHealthRow.nodeLabel) || !Intrinsics.areEqual(this.detail, serviceHealthRow.detail)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.detail.hashCode() + ((Double.hashCode(this.speedMbps) + ((this.id.hashCode() * 31 + this.title.hashCode()) * 31 + Boolean.hashCode(this.ok)) * 31) * 31 + this.nodeLabel.hashCode()) * 31;
    }

    public final String toString() {
        return "ServiceHealthRow(id=" + this.id + ", title=" + this.title + ", ok=" + this.ok + ", speedMbps=" + this.speedMbps + ", nodeLabel=" + this.nodeLabel + ", detail=" + this.detail + ")";
    }
}
