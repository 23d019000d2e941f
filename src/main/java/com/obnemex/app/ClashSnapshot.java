/*
 * Immutable value that pairs download and upload totals with a list of connections, compared and
 * hashed over all three fields.
 */
package com.obnemex.app;

import java.util.ArrayList;
import java.util.List;

public final class ClashSnapshot {
    public final long downloadTotal;
    public final List connections;
    public final long uploadTotal;

    public ClashSnapshot(long downloadTotal, long uploadTotal, ArrayList connections) {
        this.downloadTotal = downloadTotal;
        this.uploadTotal = uploadTotal;
        this.connections = connections;
    }

    /**
     * Two snapshots are equal only when both totals match and the connection lists hold equal
     * elements in the same order.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClashSnapshot)) {
            return false;
        }
        ClashSnapshot clashSnapshot = (ClashSnapshot) obj;
        if (this.downloadTotal != clashSnapshot.downloadTotal) {
            return false;
        }
        return this.uploadTotal == clashSnapshot.uploadTotal && kotlin.jvm.internal.Intrinsics.areEqual(this.connections, clashSnapshot.connections);
    }

    public final int hashCode() {
        // Folds downloadTotal, then uploadTotal, then connections with multiplier 31, so two
        // snapshots that differ only by swapped totals usually hash differently.
        return this.connections.hashCode() + (Long.hashCode(this.downloadTotal) * 31 + Long.hashCode(this.uploadTotal)) * 31;
    }

    public final String toString() {
        return "ClashSnapshot(downloadTotal=" + this.downloadTotal + ", uploadTotal=" + this.uploadTotal + ", connections=" + this.connections + ")";
    }
}
