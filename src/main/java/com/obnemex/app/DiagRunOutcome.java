/*
 * Immutable outcome of a diagnostics run: a status message, a summary text, the winner's tag, its
 * throughput in Mbps and its time to first byte in milliseconds. Equality, hashing and toString
 * cover all five fields.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class DiagRunOutcome {
    public final String statusMessage;
    public final String summaryText;
    public final String winnerTag;
    public final double winnerMbps;
    public final long winnerTtfbMs;

    public DiagRunOutcome(String statusMessage, String summaryText, String winnerTag, double winnerMbps, long winnerTtfbMs) {
        Intrinsics.checkNotNullParameter(statusMessage, "statusMessage");
        Intrinsics.checkNotNullParameter(winnerTag, "winnerTag");
        this.statusMessage = statusMessage;
        this.summaryText = summaryText;
        this.winnerTag = winnerTag;
        this.winnerMbps = winnerMbps;
        this.winnerTtfbMs = winnerTtfbMs;
    }

    /**
     * The no-argument form describes a run refused because one is already in progress. Its status
     * says so in Russian, the summary and tag are empty, and both measurements are zero.
     */
    public DiagRunOutcome() {
        this("Диагностика уже выполняется...", "", "", 0.0d, 0L);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DiagRunOutcome)) {
            return false;
        }
        DiagRunOutcome diagRunOutcome = (DiagRunOutcome) obj;
        if (!Intrinsics.areEqual(this.statusMessage, diagRunOutcome.statusMessage)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.summaryText, diagRunOutcome.summaryText)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.winnerTag, diagRunOutcome.winnerTag)) {
            return false;
        }
        // Double.compare treats two NaN speeds as equal and 0.0 and -0.0 as different, which
        // matches Double.hashCode below, where plain == would not.
        if (Double.compare(this.winnerMbps, diagRunOutcome.winnerMbps) != 0) {
            return false;
        }
        return this.winnerTtfbMs == diagRunOutcome.winnerTtfbMs;
    }

    public final int hashCode() {
        int combined = ((this.statusMessage.hashCode() * 31 + this.summaryText.hashCode()) * 31 + this.winnerTag.hashCode()) * 31;
        int mbpsHash = Double.hashCode(this.winnerMbps);
        long ttfb = this.winnerTtfbMs;
        // Folds all five fields with factor 31 in declaration order, each hashed with its type's
        // standard hash.
        return Long.hashCode(ttfb) + ((mbpsHash + combined) * 31);
    }

    public final String toString() {
        return "DiagRunOutcome(statusMessage=" + this.statusMessage + ", summaryText=" + this.summaryText + ", winnerTag="
                + this.winnerTag + ", winnerMbps=" + this.winnerMbps + ", winnerTtfbMs=" + this.winnerTtfbMs + ")";
    }
}
