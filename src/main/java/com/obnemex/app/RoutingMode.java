package com.obnemex.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Which traffic goes through the tunnel. key is the stored and synced value ("routing_mode"),
 * label the text shown on the main screen.
 */
public enum RoutingMode {
    SMART_RU("smart_ru", "\ud83c\uddf7\ud83c\uddfa Умный РФ"),
    GLOBAL_VPN("global_vpn", "\ud83c\udf0d Весь трафик"),
    SELECTED_APPS("selected_apps", "\ud83c\udfaf Только выбранные"),
    PRIVACY_MAX("privacy_max", "\ud83d\udd12 Приватность MAX"),
    RU_CIS_BYPASS("ru_cis_bypass", "\ud83c\udf10 РФ и СНГ напрямую");

    public static final EnumEntries<RoutingMode> entries = EnumEntriesKt.enumEntries(values());
    public final String key;
    public final String label;

    RoutingMode(String key, String label) {
        this.key = key;
        this.label = label;
    }

    /**
     * Looks a stored key up exactly as written. A blank or unknown key gives SMART_RU, the mode
     * the server and loadSettings also default to.
     */
    public static RoutingMode fromValue(String key) {
        for (RoutingMode mode : values()) {
            if (mode.key.equals(key)) {
                return mode;
            }
        }
        return SMART_RU;
    }
}
