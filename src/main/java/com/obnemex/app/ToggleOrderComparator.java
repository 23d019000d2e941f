package com.obnemex.app;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;
import java.util.Set;

import kotlin.comparisons.ComparisonsKt;

/**
 * Mode 0 orders AppRow items by membership in a package set. Any other mode orders buttons of a
 * MaterialButtonToggleGroup held in target.
 */
public final class ToggleOrderComparator implements Comparator {
    public final int mode;
    public final Object target;

    public ToggleOrderComparator(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                // Rows whose package is in the set come first
                return ComparisonsKt.compareValues(((Set) this.target).contains(((AppRow) second).packageName), ((Set) this.target).contains(((AppRow) first).packageName));
            default:
                MaterialButton materialButton = (MaterialButton) first;
                MaterialButton materialButton2 = (MaterialButton) second;
                // Buttons compare by the checked flag, then by pressed state, with false before true in
                // both. Remaining ties go by child index in the group, so distinct children never
                // tie.
                int compareTo = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(materialButton2.isChecked()));
                if (compareTo == 0 && (compareTo = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()))) == 0) {
                    Comparable valueOf = Integer.valueOf(((MaterialButtonToggleGroup) this.target).indexOfChild(materialButton));
                    compareTo = valueOf.compareTo(Integer.valueOf(((MaterialButtonToggleGroup) this.target).indexOfChild(materialButton2)));
                }
                return compareTo;
        }
    }
}
