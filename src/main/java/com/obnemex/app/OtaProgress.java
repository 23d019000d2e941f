/*
 * Value object for a progress report made of percent, transfer speed and mirror name, with
 * equality, hashing and text over all three fields.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class OtaProgress {
    public final int percent;
    public final double speedMBs;
    public final String mirrorName;

    public OtaProgress(int percent, double speedMBs, String mirrorName) {
        this.percent = percent;
        this.speedMBs = speedMBs;
        this.mirrorName = mirrorName;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OtaProgress)) {
            return false;
        }
        OtaProgress that = (OtaProgress) other;
        if (this.percent != that.percent) {
            return false;
        }
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches Double.hashCode below.
        if (Double.compare(this.speedMBs, that.speedMBs) != 0) {
            return false;
        }
        return Intrinsics.areEqual(this.mirrorName, that.mirrorName);
    }

    @Override
    public final int hashCode() {
        // Equals (percent * 31 + speed hash) * 31 + mirror hash; mirrorName must be non-null here.
        return this.mirrorName.hashCode() + ((Double.hashCode(this.speedMBs) + (Integer.hashCode(this.percent) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "OtaProgress(percent=" + this.percent + ", speedMBs=" + this.speedMBs + ", mirrorName=" + this.mirrorName + ")";
    }
}
