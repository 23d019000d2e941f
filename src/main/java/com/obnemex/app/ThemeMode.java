package com.obnemex.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Theme mode of the interface. key is the stored "ui_theme_mode" value.
 */
public enum ThemeMode {
    OLED_BLACK("oled_black"),
    GRAPHITE_DARK("graphite_dark"),
    PAPER_LIGHT("paper_light"),
    SYSTEM_AUTO("system_auto");

    public static final EnumEntries<ThemeMode> entries = EnumEntriesKt.enumEntries(values());
    public final String key;

    ThemeMode(String key) {
        this.key = key;
    }
}
