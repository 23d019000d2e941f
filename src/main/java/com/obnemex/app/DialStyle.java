package com.obnemex.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Look of the power dial. key is the stored "ui_dial_style" value.
 */
public enum DialStyle {
    NOTHING_DOT("nothing_dot"),
    CLASSIC_RING("classic_ring"),
    SOLID_PILL("solid_pill");

    public static final EnumEntries<DialStyle> entries = EnumEntriesKt.enumEntries(values());
    public final String key;

    DialStyle(String key) {
        this.key = key;
    }
}
