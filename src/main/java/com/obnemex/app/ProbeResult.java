/*
 * Immutable record of one probe of one server entry: success and throttling flags, throughput,
 * time to first byte, bytes read, an optional error, app check counts, a composite score and a
 * reset count. The short constructor derives the app counts from ok and zeroes the score fields.
 * withScores copies a result and fills in app count, composite score and reset count, so scoring
 * is a second step on top of a raw probe. equals and hashCode cover all thirteen fields.
 */
package com.obnemex.app;

import java.util.Objects;

/**
 * Result of a probe for a single server entry.
 */
public final class ProbeResult {
    public final String tag;
    public final String displayName;
    public final String protocol;
    public final boolean ok;
    public final boolean dpiThrottled;
    public final double throughputMbps;
    public final long ttfbMs;
    public final long bytesRead;
    /**
     * Nullable: equals compares it with Objects.equals, and hashCode maps null to 0.
     */
    public final String error;
    public final int appOkCount;
    public final int appTotalCount;
    public final double compositeScore;
    public final int rstCount;

    /** Bit 0x100 of the mask drops the error; app counts default to 5/5 when ok, 0/5 otherwise. */
    public ProbeResult(
            String tag,
            String displayName,
            String protocol,
            boolean ok,
            boolean dpiThrottled,
            double throughputMbps,
            long ttfbMs,
            long bytesRead,
            String error,
            int defaultsMask
    ) {
        // Only bit 0x100 is read, and compositeScore and rstCount start at 0. Example: ok true
        // gives 5 of 5 app checks and ok false gives 0 of 5, whatever the mask.
        this(tag, displayName, protocol, ok, dpiThrottled, throughputMbps, ttfbMs, bytesRead,
                (defaultsMask & 0x100) != 0 ? null : error, ok ? 5 : 0, 5, 0.0, 0);
    }

    public ProbeResult(
            String tag,
            String displayName,
            String protocol,
            boolean ok,
            boolean dpiThrottled,
            double throughputMbps,
            long ttfbMs,
            long bytesRead,
            String error,
            int appOkCount,
            int appTotalCount,
            double compositeScore,
            int rstCount
    ) {
        this.tag = tag;
        this.displayName = displayName;
        this.protocol = protocol;
        this.ok = ok;
        this.dpiThrottled = dpiThrottled;
        this.throughputMbps = throughputMbps;
        this.ttfbMs = ttfbMs;
        this.bytesRead = bytesRead;
        this.error = error;
        this.appOkCount = appOkCount;
        this.appTotalCount = appTotalCount;
        this.compositeScore = compositeScore;
        this.rstCount = rstCount;
    }

    /**
     * appTotalCount is fixed at 5 regardless of src, so appOk is read as a count out of 5. Every
     * other probe field, including error, is copied from src.
     */
    public static ProbeResult withScores(ProbeResult src, int appOk, double composite, int rstCount) {
        return new ProbeResult(
                src.tag, src.displayName, src.protocol, src.ok, src.dpiThrottled,
                src.throughputMbps, src.ttfbMs, src.bytesRead, src.error,
                appOk, 5, composite, rstCount
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProbeResult)) return false;
        ProbeResult that = (ProbeResult) o;
        // tag and error use Objects.equals. The two doubles use Double.compare, so NaN matches
        // NaN, in step with Double.hashCode.
        return Objects.equals(tag, that.tag)
                && displayName.equals(that.displayName)
                && protocol.equals(that.protocol)
                && ok == that.ok
                && dpiThrottled == that.dpiThrottled
                && Double.compare(throughputMbps, that.throughputMbps) == 0
                && ttfbMs == that.ttfbMs
                && bytesRead == that.bytesRead
                && Objects.equals(error, that.error)
                && appOkCount == that.appOkCount
                && appTotalCount == that.appTotalCount
                && Double.compare(compositeScore, that.compositeScore) == 0
                && rstCount == that.rstCount;
    }

    @Override
    public int hashCode() {
        // tag, displayName and protocol are dereferenced and must be non-null for hashing. error
        // alone is null-checked.
        int result = tag.hashCode();
        result = 31 * result + displayName.hashCode();
        result = 31 * result + protocol.hashCode();
        result = 31 * result + Boolean.hashCode(ok);
        result = 31 * result + Boolean.hashCode(dpiThrottled);
        result = 31 * result + Double.hashCode(throughputMbps);
        result = 31 * result + Long.hashCode(ttfbMs);
        result = 31 * result + Long.hashCode(bytesRead);
        result = 31 * result + (error == null ? 0 : error.hashCode());
        result = 31 * result + appOkCount;
        result = 31 * result + appTotalCount;
        result = 31 * result + Double.hashCode(compositeScore);
        result = 31 * result + rstCount;
        return result;
    }

    @Override
    public String toString() {
        return "ProbeResult(tag=" + tag + ", displayName=" + displayName + ", protocol=" + protocol
                + ", ok=" + ok + ", dpiThrottled=" + dpiThrottled + ", throughputMbps=" + throughputMbps
                + ", ttfbMs=" + ttfbMs + ", bytesRead=" + bytesRead + ", error=" + error
                + ", appOkCount=" + appOkCount + ", appTotalCount=" + appTotalCount
                + ", compositeScore=" + compositeScore + ", rstCount=" + rstCount + ")";
    }
}
