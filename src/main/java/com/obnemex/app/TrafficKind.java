package com.obnemex.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Traffic classes of the routing policy. key names the class under "class_domains" in the policy
 * JSON.
 */
public enum TrafficKind {
    DIRECT_RU("direct_ru"),
    MEDIA_VIDEO("media_video"),
    REALTIME_TCP("realtime_tcp"),
    REALTIME_UDP("realtime_udp"),
    WEB_BLOCKED("web_blocked");

    public static final EnumEntries<TrafficKind> entries = EnumEntriesKt.enumEntries(values());
    public final String key;

    TrafficKind(String key) {
        this.key = key;
    }
}
