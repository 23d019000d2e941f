package com.obnemex.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Density of the main screen. The order matters: the main screen switches on the ordinal. key is
 * the stored "ui_density_mode" value.
 */
public enum DensityMode {
    MINIMAL("minimal"),
    BALANCED("balanced"),
    PRO_TELEMETRY("pro_telemetry");

    public static final EnumEntries<DensityMode> entries = EnumEntriesKt.enumEntries(values());
    public final String key;

    DensityMode(String key) {
        this.key = key;
    }
}
