/*
 * Immutable per-node record with status, badge, label, round-trip time, an app score string,
 * separate Wi-Fi and cellular weights, a load percentage and a share value. The masked constructor
 * fills chosen fields with fixed defaults and always zeroes load and share. equals and hashCode
 * compare all ten fields, with the doubles going through Double.compare and Double.hashCode.
 */
package com.obnemex.app;

import java.util.Objects;

/**
 * Policy status of a single node.
 */
public final class NodePolicyStatus {
    public final String id;
    public final String status;
    public final String badge;
    public final String label;
    public final long rttMs;
    public final String appScore;
    public final double weightWifi;
    public final double weightCell;
    public final int loadPct;
    public final double lbShare;

    public NodePolicyStatus(String id, String status, String badge, String label,
                            long rttMs, String appScore, double weightWifi, double weightCell,
                            int loadPct, double lbShare) {
        this.id = id;
        this.status = status;
        this.badge = badge;
        this.label = label;
        this.rttMs = rttMs;
        this.appScore = appScore;
        this.weightWifi = weightWifi;
        this.weightCell = weightCell;
        this.loadPct = loadPct;
        this.lbShare = lbShare;
    }

    /** Each set bit of the mask replaces the matching argument with its default value. */
    public NodePolicyStatus(String id, String status, String badge, String label,
                            long rttMs, String appScore, double weightWifi, double weightCell,
                            int defaultsMask) {
        // Bit 1 is not read, so id is always taken as passed. Bits 2 through 0x80 each swap one
        // argument for its default, and loadPct and lbShare are always 0. Example: mask 0x30 sets
        // rttMs to 0 and appScore to "5/5" and keeps every other argument.
        this(id,
                (defaultsMask & 2) != 0 ? "green" : status,
                (defaultsMask & 4) != 0 ? "\ud83d\udfe2" : badge,
                (defaultsMask & 8) != 0 ? "Доступно" : label,
                (defaultsMask & 0x10) != 0 ? 0L : rttMs,
                (defaultsMask & 0x20) != 0 ? "5/5" : appScore,
                (defaultsMask & 0x40) != 0 ? 1.0 : weightWifi,
                (defaultsMask & 0x80) != 0 ? 1.0 : weightCell,
                0, 0.0);
    }

    @Override
    public String toString() {
        return "NodePolicyStatus(id=" + id + ", status=" + status + ", badge=" + badge
                + ", label=" + label + ", rttMs=" + rttMs + ", appScore=" + appScore
                + ", weightWifi=" + weightWifi + ", weightCell=" + weightCell
                + ", loadPct=" + loadPct + ", lbShare=" + lbShare + ")";
    }

    @Override
    public int hashCode() {
        // Same multiplier-31 fold as ActivationResult, over all ten fields in declaration order,
        // so id and the three other strings must be non-null.
        int h = id.hashCode();
        h = 31 * h + status.hashCode();
        h = 31 * h + badge.hashCode();
        h = 31 * h + label.hashCode();
        h = 31 * h + Long.hashCode(rttMs);
        h = 31 * h + appScore.hashCode();
        h = 31 * h + Double.hashCode(weightWifi);
        h = 31 * h + Double.hashCode(weightCell);
        h = 31 * h + loadPct;
        h = 31 * h + Double.hashCode(lbShare);
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NodePolicyStatus)) return false;
        NodePolicyStatus that = (NodePolicyStatus) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode and keeps equal objects at equal hashes. id is compared null-tolerantly,
        // but the other three strings are dereferenced.
        return Objects.equals(id, that.id)
                && status.equals(that.status)
                && badge.equals(that.badge)
                && label.equals(that.label)
                && rttMs == that.rttMs
                && appScore.equals(that.appScore)
                && Double.compare(weightWifi, that.weightWifi) == 0
                && Double.compare(weightCell, that.weightCell) == 0
                && loadPct == that.loadPct
                && Double.compare(lbShare, that.lbShare) == 0;
    }
}
