/*
 * Wraps a primary comparator and breaks its ties in one of two ways picked by mode. Mode 0 treats
 * elements as AppRow and orders ties by label, lower-cased with Locale.ROOT. Any other mode treats
 * them as ProbeResult and puts the higher throughputMbps first. A non-zero result from the primary
 * comparator is returned as it stands.
 */
package com.obnemex.app;

import java.util.Comparator;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class TieBreakComparator implements Comparator {
    public final int mode;
    public final Comparator primary;

    public TieBreakComparator(Comparator primary, int mode) {
        this.mode = mode;
        this.primary = primary;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0: {
                int compare = this.primary.compare(first, second);
                if (compare == 0) {
                    // Ties are ordered by label, ignoring case
                    String firstLabel = ((AppRow) first).label.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(firstLabel, "toLowerCase(...)");
                    String secondLabel = ((AppRow) second).label.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(secondLabel, "toLowerCase(...)");
                    // For example "Beta" and "alpha" become "beta" and "alpha", so alpha sorts
                    // first.
                    compare = ComparisonsKt.compareValues(firstLabel, secondLabel);
                }
                return compare;
            }
            default: {
                int compare = this.primary.compare(first, second);
                // Ties are ordered by throughput, highest first
                return compare == 0 ? ComparisonsKt.compareValues(Double.valueOf(((ProbeResult) second).throughputMbps), Double.valueOf(((ProbeResult) first).throughputMbps)) : compare;
            }
        }
    }
}
