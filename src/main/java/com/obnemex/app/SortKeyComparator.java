/*
 * Orders values in one of two ways chosen by kind. Kind 0 compares File objects by name; any other
 * kind compares map entries by the updatedAtMs of their ScoreEntry values, smaller first.
 * compareValues puts null before any non-null value.
 */
package com.obnemex.app;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class SortKeyComparator implements Comparator {
    public final int kind;

    public SortKeyComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return switch (this.kind) {
            case 0 -> ComparisonsKt.compareValues(((File) first).getName(), ((File) second).getName());
            default -> {
                ScoreEntry firstScore = (ScoreEntry) ((Map.Entry) first).getValue();
                ScoreEntry secondScore = (ScoreEntry) ((Map.Entry) second).getValue();
                yield ComparisonsKt.compareValues(firstScore.updatedAtMs, secondScore.updatedAtMs);
            }
        };
    }
}
