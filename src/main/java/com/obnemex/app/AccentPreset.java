package com.obnemex.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Accent colour of the interface. key is the stored "ui_accent_preset" value.
 */
public enum AccentPreset {
    NOTHING_RED("nothing_red"),
    MATRIX_GREEN("matrix_green"),
    ICE_CYAN("ice_cyan"),
    MONO_INK("mono_ink");

    public static final EnumEntries<AccentPreset> entries = EnumEntriesKt.enumEntries(values());
    public final String key;

    AccentPreset(String key) {
        this.key = key;
    }
}
