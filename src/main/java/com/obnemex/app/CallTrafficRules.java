/*
 * Holds fixed tables for recognising call and messaging traffic: port numbers, domain names,
 * package-name keywords and IPv4 ranges. All four are built once in the static initializer and
 * shared by every instance. Each instance also carries its own map and a timestamp field.
 */
package com.obnemex.app;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class CallTrafficRules {
    public static final Set ports;
    public static final List domains;
    public static final List packageKeywords;
    public static final List cidrRanges;
    public final HashMap cache = new HashMap<>();
    public long lastUpdated = -1L;

    static {
        // Sized for exactly the nine ranges parsed below; adding a range means enlarging this
        // array as well, or the extra store throws ArrayIndexOutOfBoundsException.
        Pair[] ranges = new Pair[9];
        HostFilter filter = new HostFilter();
        // setOf gives a read-only set, so the three ports can be looked up but not changed.
        ports = SetsKt.setOf(new Integer[]{53, 123, 443});
        domains = CollectionsKt.listOf(new String[]{"discord.gg", "discord.media", "discordapp.com", "whatsapp.net", "whatsapp.com",
                "telegram.org", "t.me", "zoom.us", "meet.google.com", "teams.microsoft.com"});
        packageKeywords = CollectionsKt.listOf(new String[]{"org.telegram", "telegram", "com.whatsapp", "whatsapp", "com.discord", "discord",
                "us.zoom", "zoom", "com.google.android.apps.meetings", "com.microsoft.teams"});
        // Each CIDR text goes through HostFilter.parseCidr, which gives back a Pair; one filter
        // instance is reused for all nine.
        ranges[0] = HostFilter.parseCidr(filter, "149.154.160.0/20");
        ranges[1] = HostFilter.parseCidr(filter, "91.108.4.0/22");
        ranges[2] = HostFilter.parseCidr(filter, "91.108.8.0/22");
        ranges[3] = HostFilter.parseCidr(filter, "91.108.12.0/22");
        ranges[4] = HostFilter.parseCidr(filter, "91.108.16.0/22");
        ranges[5] = HostFilter.parseCidr(filter, "91.108.20.0/22");
        ranges[6] = HostFilter.parseCidr(filter, "91.108.56.0/22");
        ranges[7] = HostFilter.parseCidr(filter, "91.105.192.0/23");
        ranges[8] = HostFilter.parseCidr(filter, "185.76.151.0/24");
        // The list keeps the array order, so index 0 is the first range parsed above.
        cidrRanges = CollectionsKt.listOf(ranges);
    }
}
