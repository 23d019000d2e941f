/*
 * Immutable value for one ScoreCache journal entry: the smoothed score, the time it was last
 * updated in epoch milliseconds, and how many records have fed it; equals and hashCode use all
 * three.
 */
package com.obnemex.app;

public final class ScoreEntry {
    public final int samples;

    public final double score;

    public final long updatedAtMs;

    public ScoreEntry(double score, long updatedAtMs, int samples) {
        this.score = score;
        this.updatedAtMs = updatedAtMs;
        this.samples = samples;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScoreEntry)) {
            return false;
        }
        ScoreEntry scoreEntry = (ScoreEntry) obj;
        // Double.compare makes NaN equal to itself and tells 0.0 from -0.0, in line with
        // Double.hashCode.
        if (Double.compare(this.score, scoreEntry.score) != 0) {
            return false;
        }
        if (this.updatedAtMs != scoreEntry.updatedAtMs) {
            return false;
        }
        return this.samples == scoreEntry.samples;
    }

    public final int hashCode() {
        return Integer.hashCode(this.samples) + (Double.hashCode(this.score) * 31 + Long.hashCode(this.updatedAtMs)) * 31;
    }

    public final String toString() {
        return "Entry(score=" + this.score + ", updatedAtMs=" + this.updatedAtMs + ", samples=" + this.samples + ")";
    }
}
