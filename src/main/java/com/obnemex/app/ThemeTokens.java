/*
 * Bundles the colors for one theme: the mode and accent preset that produced them, a light flag,
 * seven color ints passed in, and three status colors fixed in the constructor. All fields are
 * final. equals and hashCode cover all thirteen fields, and toString lists them in declaration
 * order.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeTokens {
    /**
     * The constructor does not null-check this, unlike accentPreset, yet hashCode calls
     * themeMode.hashCode() and equals compares it by reference.
     */
    public final ThemeMode themeMode;
    public final AccentPreset accentPreset;
    public final boolean isLight;
    /**
     * Color fields are plain ints, and they are compared, hashed and printed as signed decimal
     * integers.
     */
    public final int background;
    public final int surface;
    public final int elevated;
    public final int border;
    public final int textPrimary;
    public final int textSecondary;
    public final int accent;
    public final int statusGreen;
    public final int statusAmber;
    public final int statusRed;

    public ThemeTokens(ThemeMode themeMode, AccentPreset accentPreset, boolean isLight, int background, int surface, int elevated, int border, int textPrimary, int textSecondary, int accent) {
        Intrinsics.checkNotNullParameter(accentPreset, "accentPreset");
        this.themeMode = themeMode;
        this.accentPreset = accentPreset;
        this.isLight = isLight;
        this.background = background;
        this.surface = surface;
        this.elevated = elevated;
        this.border = border;
        this.textPrimary = textPrimary;
        this.textSecondary = textSecondary;
        this.accent = accent;
        // Status colors are the same for every theme.
        this.statusGreen = -14498466;
        this.statusAmber = -680437;
        this.statusRed = -1096636;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ThemeTokens)) {
            return false;
        }
        ThemeTokens other = (ThemeTokens) obj;
        // themeMode and accentPreset are compared by reference with !=, not with equals, so only
        // identical instances match.
        if (this.themeMode != other.themeMode) {
            return false;
        }
        if (this.accentPreset != other.accentPreset) {
            return false;
        }
        if (this.isLight != other.isLight) {
            return false;
        }
        if (this.background != other.background) {
            return false;
        }
        if (this.surface != other.surface) {
            return false;
        }
        if (this.elevated != other.elevated) {
            return false;
        }
        if (this.border != other.border) {
            return false;
        }
        if (this.textPrimary != other.textPrimary) {
            return false;
        }
        if (this.textSecondary != other.textSecondary) {
            return false;
        }
        if (this.accent != other.accent) {
            return false;
        }
        // Every instance stores the same three status values, so these last checks always pass and
        // equality turns on the ten constructor arguments.
        if (this.statusGreen != other.statusGreen) {
            return false;
        }
        if (this.statusAmber != other.statusAmber) {
            return false;
        }
        return this.statusRed == other.statusRed;
    }

    @Override
    public final int hashCode() {
        // Starts from themeMode, then folds in accentPreset and each later field as h*31 + next,
        // with statusRed added last. Boolean.hashCode gives 1231 for true and 1237 for false, and
        // Integer.hashCode returns the value itself, so a background of -1 contributes -1 at its
        // step.
        return Integer.hashCode(this.statusRed) + (((((((((((this.accentPreset.hashCode() + (this.themeMode.hashCode() * 31)) * 31 + Boolean.hashCode(this.isLight)) * 31 + Integer.hashCode(this.background)) * 31 + Integer.hashCode(this.surface)) * 31 + Integer.hashCode(this.elevated)) * 31 + Integer.hashCode(this.border)) * 31 + Integer.hashCode(this.textPrimary)) * 31 + Integer.hashCode(this.textSecondary)) * 31 + Integer.hashCode(this.accent)) * 31 + Integer.hashCode(this.statusGreen)) * 31 + Integer.hashCode(this.statusAmber)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ThemeTokens(themeMode=");
        sb.append(this.themeMode);
        sb.append(", accentPreset=");
        sb.append(this.accentPreset);
        sb.append(", isLight=");
        sb.append(this.isLight);
        // The background field is printed under the shorter key bg, while every other field uses
        // its own name.
        sb.append(", bg=");
        sb.append(this.background);
        sb.append(", surface=");
        sb.append(this.surface);
        sb.append(", elevated=");
        sb.append(this.elevated);
        sb.append(", border=");
        sb.append(this.border);
        sb.append(", textPrimary=");
        sb.append(this.textPrimary);
        sb.append(", textSecondary=");
        sb.append(this.textSecondary);
        sb.append(", accent=");
        sb.append(this.accent);
        sb.append(", statusGreen=");
        sb.append(this.statusGreen);
        sb.append(", statusAmber=");
        sb.append(this.statusAmber);
        sb.append(", statusRed=");
        sb.append(this.statusRed);
        sb.append(")");
        return sb.toString();
    }
}
