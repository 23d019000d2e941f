/*
 * Holds one routing policy as an immutable value: schema version, an update stamp, per-node
 * status, per-class domain data, a pinned IP list, accepted SNIs and an optional Telegram
 * fallback. isRedNode and getWeight lowercase the node id with Locale.US before looking it up in
 * nodes. Keys in that map must therefore be lowercase to be found. The static domain lists are
 * fixed constants set when the class loads. equals, hashCode and toString cover all seven instance
 * fields.
 */
package com.obnemex.app;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RoutingPolicy {
    public static final List YOUTUBE_DOMAINS = CollectionsKt.listOf(new String[]{"youtube.com", "youtu.be", "googlevideo.com", "ytimg.com",
            "ggpht.com", "yt3.ggpht.com", "gvt1.com", "youtube-ui.l.google.com", "jnn-pa.googleapis.com",
            "youtubei.googleapis.com"});
    public static final List TELEGRAM_DOMAINS = CollectionsKt.listOf(new String[]{"telegram.org", "t.me", "telegram.me", "cdn-telegram.org",
            "telesco.pe", "tdesktop.com", "tg.dev", "telegra.ph"});
    public static final List CALL_DOMAINS = CollectionsKt.listOf(new String[]{"discord.media", "discord.gg", "whatsapp.net", "whatsapp.com"});
    /**
     * Some names appear in more than one list; for example, openai.com is in both
     * RESTRICTED_DOMAINS and AI_DOMAINS. Each list is a separate constant, so editing one leaves
     * the others unchanged.
     */
    public static final List RESTRICTED_DOMAINS = CollectionsKt.listOf(new String[]{"instagram.com", "cdninstagram.com", "discord.com",
            "discordapp.com", "openai.com", "chatgpt.com", "claude.ai", "anthropic.com", "gemini.google.com",
            "perplexity.ai"});
    public static final List AI_DOMAINS = CollectionsKt.listOf(new String[]{"openai.com", "chatgpt.com", "claude.ai", "anthropic.com",
            "perplexity.ai", "gemini.google.com", "google.com", "accounts.google.com", "apis.google.com"});
    public static final List DOMESTIC_DOMAINS = CollectionsKt.listOf(new String[]{"ozon.ru", "ya.ru", "max.ru", "vk.com", "gosuslugi.ru",
            "wildberries.ru"});
    public final List acceptedSnis;
    public final List aiCleanIpPin;
    public final Map classDomains;
    public final TgFallbackConfig emergencyTgFallback;
    /**
     * Values are cast to NodePolicyStatus on lookup, so a value of any other type would throw
     * ClassCastException there.
     */
    public final Map nodes;
    public final int schemaVersion;
    public final String updatedAt;

    /**
     * The constructor stores the references it receives. Only emergencyTgFallback may be null, and
     * hashCode and equals handle that case.
     */
    public RoutingPolicy(int schemaVersion, String updatedAt, Map nodes, Map classDomains, List aiCleanIpPin, List acceptedSnis, TgFallbackConfig emergencyTgFallback) {
        Intrinsics.checkNotNullParameter(updatedAt, "updatedAt");
        Intrinsics.checkNotNullParameter(nodes, "nodes");
        Intrinsics.checkNotNullParameter(classDomains, "classDomains");
        Intrinsics.checkNotNullParameter(aiCleanIpPin, "aiCleanIpPin");
        Intrinsics.checkNotNullParameter(acceptedSnis, "acceptedSnis");
        this.schemaVersion = schemaVersion;
        this.updatedAt = updatedAt;
        this.nodes = nodes;
        this.classDomains = classDomains;
        this.aiCleanIpPin = aiCleanIpPin;
        this.acceptedSnis = acceptedSnis;
        this.emergencyTgFallback = emergencyTgFallback;
    }

    /**
     * True only when the node exists and its status equals "red" in any case. A missing node or a
     * null status gives false. For example, id "Node-A" is looked up as "node-a".
     */
    public final boolean isRedNode(String nodeId) {
        Locale locale = Locale.US;
        String key = nodeId.toLowerCase(locale);
        NodePolicyStatus node = (NodePolicyStatus) nodes.get(key);
        boolean red = false;
        if (node != null) {
            String status = node.status;
            if (status != null && status.equalsIgnoreCase("red")) {
                red = true;
            }
        }
        return red;
    }

    /**
     * An unknown node gets a neutral weight of 1.0 whether or not isCellular is set. A known node
     * gets weightCell when isCellular is set and weightWifi otherwise.
     */
    public final double getWeight(String nodeId, boolean isCellular) {
        Locale locale = Locale.US;
        String key = nodeId.toLowerCase(locale);
        NodePolicyStatus node = (NodePolicyStatus) nodes.get(key);
        if (node == null) {
            return 1.0;
        }
        return isCellular ? node.weightCell : node.weightWifi;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RoutingPolicy)) {
            return false;
        }
        RoutingPolicy other = (RoutingPolicy) o;
        if (this.schemaVersion != other.schemaVersion) {
            return false;
        }
        if (!Intrinsics.areEqual(updatedAt, other.updatedAt)) {
            return false;
        }
        if (!Intrinsics.areEqual(nodes, other.nodes)) {
            return false;
        }
        if (!Intrinsics.areEqual(classDomains, other.classDomains)) {
            return false;
        }
        if (!Intrinsics.areEqual(aiCleanIpPin, other.aiCleanIpPin)) {
            return false;
        }
        if (!Intrinsics.areEqual(acceptedSnis, other.acceptedSnis)) {
            return false;
        }
        if (!Intrinsics.areEqual(emergencyTgFallback, other.emergencyTgFallback)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 in constructor order. A null fallback adds 0,
        // consistent with Intrinsics.areEqual treating two nulls as equal.
        int versionHash = Integer.hashCode(schemaVersion) * 31;
        int updatedAtHash = (versionHash + updatedAt.hashCode()) * 31;
        int nodesHash = (nodes.hashCode() + updatedAtHash) * 31;
        int classDomainsHash = (classDomains.hashCode() + nodesHash) * 31;
        int aiCleanIpPinHash = (aiCleanIpPin.hashCode() + classDomainsHash) * 31;
        int acceptedSnisHash = (acceptedSnis.hashCode() + aiCleanIpPinHash) * 31;
        TgFallbackConfig fallback = this.emergencyTgFallback;
        return acceptedSnisHash + (fallback == null ? 0 : fallback.hashCode());
    }

    @Override
    public final String toString() {
        return "RoutingPolicy(schemaVersion=" + schemaVersion + ", updatedAt=" + updatedAt + ", nodes=" + nodes + ", classDomains=" + classDomains
                + ", aiCleanIpPin=" + aiCleanIpPin + ", acceptedSnis=" + acceptedSnis + ", emergencyTgFallback=" + emergencyTgFallback + ")";
    }
}
