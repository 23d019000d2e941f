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
                MaterialButton firstButton = (MaterialButton) first;
                MaterialButton secondButton = (MaterialButton) second;
                // Buttons compare by the checked flag, then by pressed state, with false before true in
                // both. Remaining ties go by child index in the group, so distinct children never
                // tie.
                int result = Boolean.valueOf(firstButton.isChecked()).compareTo(Boolean.valueOf(secondButton.isChecked()));
                if (result == 0 && (result = Boolean.valueOf(firstButton.isPressed()).compareTo(Boolean.valueOf(secondButton.isPressed()))) == 0) {
                    Comparable firstIndex = Integer.valueOf(((MaterialButtonToggleGroup) this.target).indexOfChild(firstButton));
                    result = firstIndex.compareTo(Integer.valueOf(((MaterialButtonToggleGroup) this.target).indexOfChild(secondButton)));
                }
                return result;
        }
    }
}
