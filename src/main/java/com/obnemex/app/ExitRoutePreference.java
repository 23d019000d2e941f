package com.obnemex.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * How the exit channel is chosen. The order matters: probing switches on the ordinal. key is the
 * stored "exit_pref" value.
 */
public enum ExitRoutePreference {
    AUTO("auto"),
    FORCE_RU_MESH("force_ru_mesh"),
    FORCE_DIRECT("force_direct");

    public static final EnumEntries<ExitRoutePreference> entries = EnumEntriesKt.enumEntries(values());
    public final String key;

    ExitRoutePreference(String key) {
        this.key = key;
    }
}
