/*
 * Collects static helpers for a VPN client, plus three abstract callbacks. Settings make a round
 * trip through one private SharedPreferences file: loadSettings fills defaults and creates a
 * device id on first use, and saveSettings writes the same keys back with matching trimming and
 * normalization. Node tags are reduced to node ids by nodeIdFromTag, and describeNode, describeTag
 * and formatNodeLabel turn those ids into display text. decideChannelSwitch judges moves between
 * channels. Connection-stats JSON and server routing JSON are parsed into ClashSnapshot and
 * RoutingPolicy, the latter layered over defaultRoutingPolicy. The remaining helpers cover JSON
 * writing, trace checks, edge effects, RecyclerView scrollbar math, emoji font lookup, UTC date
 * labels and clamps; the two static fields are the only shared state.
 */
package app.vpn.util;

import store.PrefStore;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import kotlin.ResultKt;
import androidx.core.util.Preconditions;

import kotlin.ranges.IntRange;

import kotlin.Pair;
import kotlin.Result.Failure;

import androidx.emoji2.text.flatbuffer.MetadataList;

import androidx.core.provider.FontRequest;

import kotlin.enums.EnumEntries;

import androidx.savedstate.SavedStateRegistryOwner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Trace;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EdgeEffect;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedDispatcherOwner;
import androidx.core.widget.EdgeEffectCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obnemex.app.AccentPreset;
import com.obnemex.app.ActivationRepository;
import com.obnemex.app.ClashConnectionInfo;
import com.obnemex.app.ClashSnapshot;
import com.obnemex.app.DensityMode;
import com.obnemex.app.DialStyle;
import com.obnemex.app.DomainNormalizer;
import com.obnemex.app.ExitRoutePreference;
import com.obnemex.app.JsonArray;
import com.obnemex.app.JsonObject;
import com.obnemex.app.JsonParser;
import com.obnemex.app.ThemeMode;
import com.obnemex.app.NodePolicyStatus;
import com.obnemex.app.RecoveryReason;
import com.obnemex.app.RelaySettings;
import com.obnemex.app.RoutingMode;
import com.obnemex.app.RoutingPolicy;
import com.obnemex.app.SwitchDecision;
import com.obnemex.app.TgFallbackConfig;
import com.obnemex.app.TrafficKind;

import android.icu.text.DateFormat;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Instances exist only through subclasses that implement the three callbacks at the end; every
 * other member is static and needs no instance.
 */
public abstract class VpnUtils {
    /**
     * The next two fields are filled together by the first reflective call in isTraceEnabled and
     * reused by later calls. Once the method is cached, isTraceEnabled goes straight to reflection
     * and no longer tries Trace.isEnabled.
     */
    public static long traceTagApp;
    public static Method isTagEnabledMethod;

    /**
     * Reports whether app tracing is on. It tries the public Trace.isEnabled first, falls back to
     * the hidden isTagEnabled through reflection, and returns false when reflection fails for any
     * reason other than an exception thrown by the invoked method.
     */
    public static boolean isTraceEnabled() {
        try {
            if (isTagEnabledMethod == null) {
                // On platforms without Trace.isEnabled this throws a linkage error, which is
                // swallowed so the reflective path below runs instead.
                return Trace.isEnabled();
            }
        }
        catch (NoSuchMethodError noSuchMethodError) {
        }
        catch (NoClassDefFoundError noClassDefFoundError) {
        }
        boolean enabled;
        try {
            if (isTagEnabledMethod == null) {
                // Both the field value and the Method are looked up only once; later calls reuse
                // the cached pair.
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            enabled = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        }
        catch (Exception exception) {
            // An exception raised inside isTagEnabled itself is rethrown to the caller, unwrapped
            // when it is a RuntimeException, rather than being treated as tracing being off.
            if (exception instanceof InvocationTargetException) {
                Throwable throwable = exception.getCause();
                if (throwable instanceof RuntimeException) {
                    throw (RuntimeException) throwable;
                }
                throw new RuntimeException(throwable);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", exception);
            enabled = false;
        }
        return enabled;
    }

    /**
     * Character.isWhitespace leaves out no-break spaces, and Character.isSpaceChar adds the
     * Unicode space separators, so U+00A0 counts here as whitespace.
     */
    public static boolean isWhitespaceChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Reads every setting from the adaptive_vpn_prefs file into one RelaySettings. Each missing or
     * null value gets a fixed default, so the result never holds a null string except
     * pinnedServer. The only write is creating device_id the first time it is found blank.
     */
    public static RelaySettings loadSettings(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        ActivationRepository.INSTANCE.isLegacyUser(new PrefStore(context, 16));
        SharedPreferences preferences = context.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE);
        String testerNote = "";
        String deviceId = preferences.getString("device_id", "");
        if (deviceId == null) {
            deviceId = "";
        }
        // A blank id is replaced by the first 8 characters of a random UUID with its dashes
        // removed, giving 8 hex characters. It is stored with apply(), so later loads return the
        // same id.
        if (StringsKt.isBlank(deviceId)) {
            String uuid = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
            deviceId = StringsKt.take(StringsKt.replace(uuid, "-", "", false), 8);
            preferences.edit().putString("device_id", deviceId).apply();
        }
        boolean ruSplit = preferences.getBoolean("ru_split", true);
        String routingKey = preferences.getString("routing_mode", null);
        RoutingMode routingMode;
        // A stored routing_mode key wins. Without it, the legacy ru_split flag chooses SMART_RU
        // when true (the default) and GLOBAL_VPN when false.
        if (routingKey != null) {
            routingMode = RoutingMode.fromValue(routingKey);
        } else if (ruSplit) {
            routingMode = RoutingMode.SMART_RU;
        } else {
            routingMode = RoutingMode.GLOBAL_VPN;
        }
        Set emptySet = EmptySet.INSTANCE;
        Set excludedPackages = preferences.getStringSet("excluded_pkgs", emptySet);
        if (excludedPackages == null) {
            excludedPackages = emptySet;
        }
        Set selectedPackages = preferences.getStringSet("selected_pkgs", emptySet);
        if (selectedPackages == null) {
            selectedPackages = emptySet;
        }
        // Stored domains are passed through DomainNormalizer. Entries it rejects with null are
        // dropped, and toSet removes duplicates that normalize to the same string.
        Set<String> storedDomains = preferences.getStringSet("custom_vpn_domains", emptySet);
        Set domainSet = storedDomains != null ? storedDomains : emptySet;
        ArrayList domains = new ArrayList<>();
        for (String domain : (Set<String>) domainSet) {
            String normalized = DomainNormalizer.normalizeDomain(domain);
            if (normalized != null) {
                domains.add(normalized);
            }
        }
        Set customDomains = CollectionsKt.toSet(domains);
        String storedPinned = preferences.getString("pinned_server", null);
        String pinnedServer;
        // The pin is trimmed and lower-cased, so " HEL1 " becomes "hel1". A blank value or "auto"
        // gives null, which means no pinned server.
        if (storedPinned != null) {
            String trimmed = StringsKt.trim(storedPinned).toString();
            pinnedServer = trimmed.toLowerCase(Locale.US);
            if (StringsKt.isBlank(pinnedServer) || pinnedServer.equals("auto")) {
                pinnedServer = null;
            }
        } else {
            pinnedServer = null;
        }
        String ruHost = preferences.getString("ru_host", "");
        if (ruHost == null) {
            ruHost = "";
        }
        // Both ports default to 443 when they have never been saved.
        int xhttpPort = preferences.getInt("ru_xhttp_port", 443);
        int visionPort = preferences.getInt("ru_vision_port", 443);
        String ruUuid = preferences.getString("ru_uuid", "");
        if (ruUuid == null) {
            ruUuid = "";
        }
        String ruPublicKey = preferences.getString("ru_pub", "");
        if (ruPublicKey == null) {
            ruPublicKey = "";
        }
        String ruShortId = preferences.getString("ru_sid", "");
        if (ruShortId == null) {
            ruShortId = "";
        }
        // These defaults match the values saveSettings writes when the SNI or path is blank, so a
        // cleared field loads the same as a missing one.
        String ruSni = "max.ru";
        String storedSni = preferences.getString("ru_sni", "max.ru");
        if (storedSni != null) {
            ruSni = storedSni;
        }
        String ruPath = "/api/v1/feed";
        String storedPath = preferences.getString("ru_path", "/api/v1/feed");
        if (storedPath != null) {
            ruPath = storedPath;
        }
        // Only GLOBAL_VPN and PRIVACY_MAX turn split routing off. saveSettings writes the same
        // expression to ru_split.
        boolean splitEnabled = routingMode != RoutingMode.GLOBAL_VPN && routingMode != RoutingMode.PRIVACY_MAX;
        // Linear search for the ExitRoutePreference whose key equals the stored string. When no
        // entry matches, the loop ends with null and AUTO is used. The theme, accent, density and
        // dial lookups below follow the same pattern with their own defaults.
        String exitKey = preferences.getString("exit_pref", null);
        Iterator exitIterator = ExitRoutePreference.entries.iterator();
        Object exitMatch;
        do {
            if (!exitIterator.hasNext()) {
                exitMatch = null;
                break;
            }
            exitMatch = exitIterator.next();
        } while (!Intrinsics.areEqual(((ExitRoutePreference) exitMatch).key, exitKey));
        ExitRoutePreference exitRoutePreference = (ExitRoutePreference) exitMatch;
        if (exitRoutePreference == null) {
            exitRoutePreference = ExitRoutePreference.AUTO;
        }
        Set excludedSet = CollectionsKt.toSet(excludedPackages);
        Set selectedSet = CollectionsKt.toSet(selectedPackages);
        boolean adblockEnabled = preferences.getBoolean("adblock_enabled", false);
        String storedDns = preferences.getString("custom_dns_url", "");
        String customDnsUrl = storedDns == null ? "" : storedDns;
        boolean autoConnectWifi = preferences.getBoolean("auto_connect_wifi", false);
        boolean autoConnectCellular = preferences.getBoolean("auto_connect_cellular", false);
        String storedLabel = preferences.getString("device_label", "");
        String deviceLabel = storedLabel == null ? "" : storedLabel;
        boolean autoStartBoot = preferences.getBoolean("auto_start_boot", false);
        boolean wasConnected = preferences.getBoolean("was_connected", false);
        String storedTesterName = preferences.getString("tester_name", "");
        String testerName = storedTesterName == null ? "" : storedTesterName;
        String storedTesterNote = preferences.getString("tester_note", "");
        if (storedTesterNote != null) {
            testerNote = storedTesterNote;
        }
        boolean oledHighContrast = preferences.getBoolean("oled_high_contrast", false);
        long darkPauseUntilMs = preferences.getLong("dark_pause_until_ms", 0L);
        String themeKey = preferences.getString("ui_theme_mode", null);
        // The ui_theme_mode key is resolved against ThemeMode; saveSettings writes
        // settings.themeMode.key back to it.
        Iterator themeIterator = ThemeMode.entries.iterator();
        Object themeMatch;
        do {
            if (!themeIterator.hasNext()) {
                themeMatch = null;
                break;
            }
            themeMatch = themeIterator.next();
        } while (!Intrinsics.areEqual(((ThemeMode) themeMatch).key, themeKey));
        ThemeMode storedTheme = (ThemeMode) themeMatch;
        ThemeMode themeMode = storedTheme == null ? ThemeMode.OLED_BLACK : storedTheme;
        String accentKey = preferences.getString("ui_accent_preset", null);
        Iterator accentIterator = AccentPreset.entries.iterator();
        Object accentMatch;
        do {
            if (!accentIterator.hasNext()) {
                accentMatch = null;
                break;
            }
            accentMatch = accentIterator.next();
        } while (!Intrinsics.areEqual(((AccentPreset) accentMatch).key, accentKey));
        AccentPreset storedAccent = (AccentPreset) accentMatch;
        AccentPreset accentPreset = storedAccent == null ? AccentPreset.NOTHING_RED : storedAccent;
        String densityKey = preferences.getString("ui_density_mode", null);
        Iterator densityIterator = DensityMode.entries.iterator();
        Object densityMatch;
        do {
            if (!densityIterator.hasNext()) {
                densityMatch = null;
                break;
            }
            densityMatch = densityIterator.next();
        } while (!Intrinsics.areEqual(((DensityMode) densityMatch).key, densityKey));
        DensityMode storedDensity = (DensityMode) densityMatch;
        DensityMode densityMode = storedDensity == null ? DensityMode.BALANCED : storedDensity;
        String dialKey = preferences.getString("ui_dial_style", null);
        Iterator dialIterator = DialStyle.entries.iterator();
        Object dialMatch;
        do {
            if (!dialIterator.hasNext()) {
                dialMatch = null;
                break;
            }
            dialMatch = dialIterator.next();
        } while (!Intrinsics.areEqual(((DialStyle) dialMatch).key, dialKey));
        DialStyle storedDial = (DialStyle) dialMatch;
        DialStyle dialStyle = storedDial == null ? DialStyle.NOTHING_DOT : storedDial;
        boolean notifCompact = preferences.getBoolean("ui_notif_compact", false);
        boolean expertMode = preferences.getBoolean("ui_expert_mode", false);
        boolean onboardingDone = preferences.getBoolean("ui_onboarding_done", false);
        // The arguments must stay in the order of the RelaySettings constructor. Most neighbouring
        // parameters share a type, so a swap would still compile.
        return new RelaySettings(ruHost, xhttpPort, visionPort, ruUuid, ruPublicKey, ruShortId, ruSni, ruPath, splitEnabled, routingMode,
                exitRoutePreference, excludedSet, selectedSet, customDomains, adblockEnabled, customDnsUrl, autoConnectWifi, autoConnectCellular, deviceLabel,
                autoStartBoot, wasConnected, testerName, testerNote, deviceId, pinnedServer, oledHighContrast, darkPauseUntilMs, themeMode, accentPreset, densityMode,
                dialStyle, notifCompact, expertMode, onboardingDone);
    }

    /**
     * Maps a node id, compared lower-cased, to a pair of a fixed emoji and a fixed display name
     * for the five known ids. Any other id falls through to the generic pair below.
     */
    public static Pair describeNode(String nodeId) {
        Intrinsics.checkNotNullParameter(nodeId, "nodeId");
        Locale locale = Locale.US;
        switch (nodeId.toLowerCase(locale)) {
            case "yc":
                return new Pair("\ud83c\uddf7\ud83c\uddfa", "\u0420\u0435\u0437\u0435\u0440\u0432 LTE (YC)");
            case "msk":
                return new Pair("\ud83c\uddf7\ud83c\uddfa", "\u041c\u043e\u0441\u043a\u0432\u0430");
            case "prg":
                return new Pair("\ud83c\udde8\ud83c\uddff", "\u041d\u0438\u0434\u0435\u0440\u043b\u0430\u043d\u0434\u044b/\u041f\u0440\u0430\u0433\u0430");
            case "hel1":
                return new Pair("\ud83c\uddeb\ud83c\uddee", "\u0424\u0438\u043d\u043b\u044f\u043d\u0434\u0438\u044f-1");
            case "hel2":
                return new Pair("\ud83c\uddeb\ud83c\uddee", "\u0424\u0438\u043d\u043b\u044f\u043d\u0434\u0438\u044f-2");
            default:
                break;
        }
        // An unknown id is shown upper-cased, for example "ams" becomes "AMS", alongside a fixed
        // generic first element.
        String upper = nodeId.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(upper, "toUpperCase(...)");
        return new Pair("\ud83c\udf10", upper);
    }

    /**
     * Maps a routing tag to one of five node ids by its prefix. The comparison is case-sensitive,
     * so "HEL2-a" is not matched as hel2. A tag with no known prefix, including an empty one,
     * falls back to "hel1".
     */
    public static String nodeIdFromTag(String tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        // The checks run in order and the first matching prefix wins; "mob-ru-" and "msk-" both
        // give msk, while "exit-" shares hel1 with "hel1-".
        if (StringsKt.startsWith(tag, "mob-ru-", false) || StringsKt.startsWith(tag, "msk-", false)) {
            return "msk";
        }
        if (StringsKt.startsWith(tag, "hel2-", false)) {
            return "hel2";
        }
        if (StringsKt.startsWith(tag, "exit-", false) || StringsKt.startsWith(tag, "hel1-", false)) {
            return "hel1";
        }
        if (StringsKt.startsWith(tag, "yc-", false)) {
            return "yc";
        }
        if (StringsKt.startsWith(tag, "prg-", false)) return "prg";
        return "hel1";
    }

    public static void scanParentViews(InputConnection inputConnection, EditorInfo editorInfo, View view) {
        // editorInfo is dereferenced whenever inputConnection is non-null, so callers must pass a
        // non-null EditorInfo in that case.
        if (inputConnection != null && editorInfo.hintText == null) {
            // Walks up the parent chain without acting on any parent.
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            }
        }
    }

    /**
     * From API 31 the result comes from EdgeEffectCompat.onPullDistance. On older versions onPull
     * is called and deltaDistance is returned unchanged.
     */
    public static float onEdgePull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectCompat.onPullDistance(edgeEffect, deltaDistance, displacement);
        }
        EdgeEffectCompat.onPull(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    /**
     * Parses a decimal long and clamps out-of-range integers instead of rejecting them, so
     * "99999999999999999999" gives Long.MAX_VALUE. Text that is not an integer gives null.
     */
    public static Long parseLongOrNull(String text) {
        Long parsed = StringsKt.toLongOrNull(text);
        if (parsed != null) {
            return parsed.longValue();
        }
        Object result;
        try {
            // toLongOrNull also returns null on overflow. Re-parsing as a BigInteger separates an
            // oversized number from text that is not numeric at all, which throws here.
            BigInteger bigInteger = new BigInteger(text);
            long value = Long.MAX_VALUE;
            if (bigInteger.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0) {
                value = Long.MIN_VALUE;
                if (bigInteger.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) >= 0) {
                    value = bigInteger.longValue();
                }
            }
            result = value;
        }
        catch (Throwable throwable) {
            result = ResultKt.createFailure(throwable);
        }
        // A failure recorded in the catch above turns into null instead of propagating.
        return (Long) (result instanceof Failure ? null : result);
    }

    /**
     * Builds a ClashSnapshot from connection-stats JSON with downloadTotal, uploadTotal and a
     * connections array. It returns null for blank text, a non-object root or any exception thrown
     * while parsing or building. Missing numbers become 0 and missing strings become "".
     */
    public static ClashSnapshot parseConnections(String json) {
        if (StringsKt.isBlank(json)) {
            return null;
        }
        Object result;
        try {
            Serializable parsed = new JsonParser(0, json).parseSerializable();
            // Only a JSON object can be a snapshot; an array or scalar root gives null instead of
            // an exception.
            Map root = parsed instanceof Map ? (Map) parsed : null;
            if (root == null) {
                return null;
            }
            long downloadTotal = VpnUtils.toLongValue(root.get("downloadTotal"));
            long uploadTotal = VpnUtils.toLongValue(root.get("uploadTotal"));
            Object connectionsValue = root.get("connections");
            Iterable entries = connectionsValue instanceof List ? (List) connectionsValue : null;
            if (entries == null) {
                entries = EmptyList.INSTANCE;
            }
            ArrayList connections = new ArrayList<>();
            for (Object entry : entries) {
                // An entry that is not an object yields null and is skipped, so one malformed
                // entry does not discard the others.
                Map connection = entry instanceof Map ? (Map) entry : null;
                ClashConnectionInfo info;
                if (connection == null) {
                    info = null;
                } else {
                    Object metadataValue = connection.get("metadata");
                    Map metadata = metadataValue instanceof Map ? (Map) metadataValue : null;
                    if (metadata == null) {
                        metadata = MapsKt.emptyMap();
                    }
                    Object chainsValue = connection.get("chains");
                    Iterable chainSource = chainsValue instanceof List ? (List) chainsValue : null;
                    List chains;
                    if (chainSource != null) {
                        ArrayList chainNames = new ArrayList<>();
                        for (Object chain : chainSource) {
                            String name;
                            // Null chain entries and ones whose text is empty are dropped. A
                            // number in the chain list is kept as its toString.
                            if (chain == null || (name = chain.toString()) == null || name.length() <= 0) {
                                name = null;
                            }
                            if (name != null) {
                                chainNames.add(name);
                            }
                        }
                        chains = chainNames;
                    } else {
                        chains = EmptyList.INSTANCE;
                    }
                    // The port may arrive as a number or a string. "443 " is trimmed and parsed to
                    // 443, while "abc", a missing value or any other type gives 0.
                    Object portValue = metadata.get("destinationPort");
                    int port;
                    if (portValue instanceof Number) {
                        port = ((Number) portValue).intValue();
                    } else if (portValue instanceof String) {
                        Integer parsedPort = StringsKt.toIntOrNull(StringsKt.trim((String) portValue).toString());
                        port = parsedPort != null ? parsedPort : 0;
                    } else {
                        port = 0;
                    }
                    Object idValue = connection.get("id");
                    String id = idValue != null ? idValue.toString() : null;
                    Object networkValue = metadata.get("network");
                    String network = networkValue != null ? networkValue.toString() : null;
                    Object destinationValue = metadata.get("destinationIP");
                    String destination = destinationValue != null ? destinationValue.toString() : null;
                    Object hostValue = metadata.get("host");
                    String host = hostValue != null ? hostValue.toString() : null;
                    Object processValue = metadata.get("processPath");
                    String processPath = processValue != null ? processValue.toString() : null;
                    // upload and download go through toLongValue, so numeric strings are accepted
                    // and anything else counts as 0.
                    info = new ClashConnectionInfo(id == null ? "" : id, network == null ? "" : network,
                            destination == null ? "" : destination, port, host == null ? "" : host, chains,
                            VpnUtils.toLongValue(connection.get("upload")), VpnUtils.toLongValue(connection.get("download")),
                            processPath == null ? "" : processPath);
                }
                if (info != null) {
                    connections.add(info);
                }
            }
            result = new ClashSnapshot(downloadTotal, uploadTotal, connections);
        }
        catch (Throwable throwable) {
            result = ResultKt.createFailure(throwable);
        }
        return (ClashSnapshot) (result instanceof Failure ? null : result);
    }

    public static String quoteJson(String text) {
        Intrinsics.checkNotNullParameter(text, "s");
        // The capacity covers the text plus its two quotes. Escapes only grow the builder past
        // this.
        StringBuilder builder = new StringBuilder(text.length() + 2);
        builder.append('\"');
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (c == '\"') {
                builder.append("\\\"");
                continue;
            }
            if (c == '\\') {
                builder.append("\\\\");
                continue;
            }
            if (c == '\b') {
                builder.append("\\b");
                continue;
            }
            if (c == '\f') {
                builder.append("\\f");
                continue;
            }
            if (c == '\n') {
                builder.append("\\n");
                continue;
            }
            if (c == '\r') {
                builder.append("\\r");
                continue;
            }
            if (c == '\t') {
                builder.append("\\t");
                continue;
            }
            if (c < ' ') {
                builder.append(String.format("\\u%04x", Integer.valueOf(c)));
                continue;
            }
            builder.append(c);
        }
        String quoted = builder.append('\"').toString();
        Intrinsics.checkNotNullExpressionValue(quoted, "toString(...)");
        return quoted;
    }

    /**
     * Locates the emoji metadata inside an OpenType font buffer and wraps it as a flatbuffer
     * MetadataList. It walks the table directory to the meta table, then the meta table's data
     * maps to one of two accepted tags. It throws IOException when the directory has more than 100
     * tables or no match is found.
     */
    public static MetadataList readEmojiMetadata(MappedByteBuffer fontBuffer) throws IOException {
        // Working on a duplicate leaves the caller's buffer position and byte order untouched,
        // while the font bytes are still shared.
        ByteBuffer buffer = fontBuffer.duplicate();
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(buffer.position() + 4);
        int tableCount = buffer.getShort() & 0xffff;
        // The limit rejects absurd directory sizes before reading that many 16-byte records.
        if (tableCount > 100) {
            throw new IOException("Cannot read metadata.");
        }
        ((Buffer) buffer).position(buffer.position() + 6);
        int entryIndex = 0;
        int tableIndex = 0;
        long metaOffset;
        // Search the font's table directory for the "meta" table.
        while (true) {
            if (tableIndex >= tableCount) {
                metaOffset = -1L;
                break;
            }
            int tag = buffer.getInt();
            ((Buffer) buffer).position(buffer.position() + 4);
            // Offsets are unsigned 32-bit values, so masking into a long keeps large offsets
            // positive. Each record is 16 bytes: tag, skipped checksum, offset and skipped length.
            metaOffset = buffer.getInt() & 0xffffffffL;
            ((Buffer) buffer).position(buffer.position() + 4);
            if (1835365473 == tag) {
                break;
            }
            tableIndex++;
        }
        if (metaOffset != -1L) {
            // Moving by the difference lands the buffer on the meta table's absolute offset. The
            // 12 bytes skipped next lead to the count of data maps.
            int skip = (int) (metaOffset - buffer.position());
            ((Buffer) buffer).position(buffer.position() + skip);
            ((Buffer) buffer).position(buffer.position() + 12);
            // Each data map is 12 bytes: tag, offset relative to the meta table, and a length that
            // is read and discarded.
            long dataMapCount = buffer.getInt() & 0xffffffffL;
            while (entryIndex < dataMapCount) {
                int tag = buffer.getInt();
                long dataOffset = buffer.getInt() & 0xffffffffL;
                buffer.getInt();
                // Maps with other tags are skipped. The loop then reads the next 12-byte record,
                // which already follows.
                if (1164798569 != tag && 1701669481 != tag) {
                    entryIndex++;
                    continue;
                }
                ((Buffer) buffer).position((int) (dataOffset + metaOffset));
                MetadataList table = new MetadataList();
                // Flatbuffer data is little-endian, unlike the big-endian font tables. Its first
                // int is the distance from there to the root table.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int rootOffset = buffer.getInt(buffer.position());
                int tablePosition = buffer.position() + rootOffset;
                table.__assign(tablePosition, buffer);
                return table;
            }
        }
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Writes every field of a RelaySettings to the same keys that loadSettings reads, trimming
     * strings and normalizing domains and the pinned server the same way. device_id and
     * was_connected are not written here, so their stored values stay as they were. apply()
     * updates the in-memory values at once and writes to disk in the background.
     */
    public static void saveSettings(Context context, RelaySettings settings) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        SharedPreferences.Editor editor = context.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE).edit()
                .putString("ru_host", StringsKt.trim(settings.ruHost).toString())
                .putInt("ru_xhttp_port", settings.xhttpPort)
                .putInt("ru_vision_port", settings.visionPort)
                .putString("ru_uuid", StringsKt.trim(settings.ruUuid).toString())
                .putString("ru_pub", StringsKt.trim(settings.ruPublicKey).toString())
                .putString("ru_sid", StringsKt.trim(settings.ruShortId).toString());
        String sni = StringsKt.trim(settings.ruSni).toString();
        // A blank SNI or path is stored as the same default that loadSettings uses when the key is
        // missing.
        editor = editor.putString("ru_sni", sni.length() == 0 ? "max.ru" : sni);
        String path = StringsKt.trim(settings.ruPath).toString();
        editor = editor.putString("ru_path", path.length() == 0 ? "/api/v1/feed" : path);
        RoutingMode routingMode = settings.routingMode;
        // ru_split is kept in step with the routing mode, using the splitEnabled rule from
        // loadSettings, for readers of the legacy flag.
        editor = editor.putBoolean("ru_split", routingMode != RoutingMode.GLOBAL_VPN && routingMode != RoutingMode.PRIVACY_MAX)
                .putString("routing_mode", routingMode.key)
                .putString("exit_pref", settings.exitPreference.key)
                .putStringSet("excluded_pkgs", CollectionsKt.toSet(settings.excludedPackages))
                .putStringSet("selected_pkgs", CollectionsKt.toSet(settings.selectedPackages));
        // Domains rejected by DomainNormalizer are not saved, so a domain that loadSettings would
        // also drop never reaches storage.
        ArrayList domains = new ArrayList<>();
        Iterator iterator = settings.customVpnDomains.iterator();
        while (iterator.hasNext()) {
            String normalized = DomainNormalizer.normalizeDomain((String) iterator.next());
            if (normalized != null) {
                domains.add(normalized);
            }
        }
        editor = editor.putStringSet("custom_vpn_domains", CollectionsKt.toSet(domains))
                .putBoolean("adblock_enabled", settings.adblockEnabled)
                .putString("custom_dns_url", StringsKt.trim(settings.customDnsUrl).toString())
                .putBoolean("auto_connect_wifi", settings.autoConnectWifi)
                .putBoolean("auto_connect_cellular", settings.autoConnectCellular)
                .putString("device_label", StringsKt.trim(settings.deviceLabel).toString())
                .putBoolean("auto_start_boot", settings.autoStartBoot)
                .putString("tester_name", StringsKt.trim(settings.testerName).toString())
                .putString("tester_note", StringsKt.trim(settings.testerNote).toString());
        // " Auto " or a blank pin is saved as null. SharedPreferences treats putString with null
        // as removing the key, which loadSettings reads as no pin.
        String pinnedServer = null;
        String storedPinned = settings.pinnedServer;
        if (storedPinned != null) {
            String trimmed = StringsKt.trim(storedPinned).toString();
            String lower = trimmed.toLowerCase(Locale.US);
            if (!StringsKt.isBlank(lower) && !lower.equals("auto")) {
                pinnedServer = lower;
            }
        }
        editor.putString("pinned_server", pinnedServer)
                .putBoolean("oled_high_contrast", settings.oledHighContrast)
                .putLong("dark_pause_until_ms", settings.darkPauseUntilMs)
                .putString("ui_theme_mode", settings.themeMode.key)
                .putString("ui_accent_preset", settings.accentPreset.key)
                .putString("ui_density_mode", settings.densityMode.key)
                .putString("ui_dial_style", settings.dialStyle.key)
                .putBoolean("ui_notif_compact", settings.notifCompact)
                .putBoolean("ui_expert_mode", settings.expertMode)
                .putBoolean("ui_onboarding_done", settings.onboardingDone)
                .apply();
    }

    /**
     * Stores owner as a keyed view tag; calling it again on the same view replaces the previous
     * owner.
     */
    public static final void setSavedStateRegistryOwner(View view, SavedStateRegistryOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(2131231256, owner);
    }

    /**
     * Same keyed-tag storage as above under a different key, so the two owners never overwrite
     * each other.
     */
    public static final void setBackPressedOwner(View view, OnBackPressedDispatcherOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        Intrinsics.checkNotNullParameter(owner, "onBackPressedDispatcherOwner");
        view.setTag(2131231255, owner);
    }

    /**
     * Sets extra line spacing so lines sit lineHeight pixels apart: lineHeight minus the font's own
     * line height. Example: 24 with a font height of 19 adds 5; a smaller value gives negative spacing.
     */
    public static void setLineSpacingToFont(TextView textView, int lineHeight) {
        // A negative height throws IllegalArgumentException before any change to the view.
        Preconditions.checkArgumentNonnegative(lineHeight);
        int fontHeight = textView.getPaint().getFontMetricsInt(null);
        // When the font already has the requested height, the view's existing spacing is left
        // alone.
        if (lineHeight == fontHeight) return;
        textView.setLineSpacing((float) (lineHeight - fontHeight), 1.0f);
    }

    /**
     * Builds a display label from a routing tag, with the latency appended when it is positive.
     * For example a hel1 tag with 42 gives the hel1 label, a separator and "42ms". A latency of 0
     * or below leaves the label bare.
     */
    public static String formatNodeLabel(String tag, long latencyMs) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        // A blank tag means no node is chosen and gets a fixed auto-select label instead of a node
        // name.
        if (StringsKt.isBlank(tag)) {
            return "\u26a1 \u0410\u0432\u0442\u043e\u0432\u044b\u0431\u043e\u0440";
        }
        // The tag is first reduced to a node id, so any tag prefix that nodeIdFromTag knows gets
        // the same label as its node.
        String nodeId = VpnUtils.nodeIdFromTag(tag);
        String label;
        switch (nodeId) {
            case "yc":
                label = "\u26a1 \u0420\u0435\u0437\u0435\u0440\u0432 LTE";
                break;
            case "msk":
                label = "\ud83c\uddf7\ud83c\uddfa \u041c\u043e\u0441\u043a\u0432\u0430";
                break;
            case "prg":
                label = "\ud83c\udde8\ud83c\uddff \u041f\u0440\u0430\u0433\u0430";
                break;
            case "hel1":
                label = "\ud83c\uddeb\ud83c\uddee \u0424\u0438\u043d\u043b\u044f\u043d\u0434\u0438\u044f-1";
                break;
            case "hel2":
                label = "\ud83c\uddeb\ud83c\uddee \u0424\u0438\u043d\u043b\u044f\u043d\u0434\u0438\u044f-2";
                break;
            default: {
                Locale locale = Locale.US;
                Intrinsics.checkNotNullExpressionValue(locale, "US");
                label = nodeId.toUpperCase(locale);
                Intrinsics.checkNotNullExpressionValue(label, "toUpperCase(...)");
                break;
            }
        }
        return latencyMs > 0L ? label + " \u2022 " + latencyMs + "ms" : label;
    }

    /**
     * Resolves attr against the Animation_Activity style and returns -1 when it isn't set.
     * The TypedArray must be recycled before returning.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{attr});
        int resourceId = array.getResourceId(0, -1);
        array.recycle();
        return resourceId;
    }

    /**
     * Converts a half-open range to the inclusive IntRange, so makeRange(0, 3) covers 0 to 2. An
     * end of Integer.MIN_VALUE would wrap when decremented, so it yields EMPTY.
     */
    public static IntRange makeRange(int start, int endExclusive) {
        if (endExclusive <= Integer.MIN_VALUE) return IntRange.Companion.getEMPTY();
        return new IntRange(start, endExclusive - 1);
    }

    /**
     * Turns an arbitrary value into something the JSON classes accept. Null and values that are
     * already JSON types, booleans, numbers or strings pass through; maps and collections are
     * wrapped in JsonObject and JsonArray.
     */
    public static Object toJsonValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JsonObject) return value;
        if (value instanceof JsonArray) return value;
        if (value instanceof Boolean) return value;
        if (value instanceof Number) return value;
        if (value instanceof String) return value;
        if (value instanceof Map) return new JsonObject((Map) value);
        if (value instanceof Collection) {
            return new JsonArray((Collection) value);
        }
        // Any other type is stored as its toString text, so it will be written as a JSON string.
        return value.toString();
    }

    /**
     * Appends text to builder as a quoted JSON string, using the escapes of quoteJson, without
     * creating a separate String for the result.
     */
    public static void appendJsonString(StringBuilder builder, String text) {
        builder.append('\"');
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                builder.append("\\\\");
            } else if (c == '\"') {
                builder.append("\\\"");
            } else if (c == '\b') {
                builder.append("\\b");
            } else if (c == '\f') {
                builder.append("\\f");
            } else if (c == '\n') {
                builder.append("\\n");
            } else if (c == '\r') {
                builder.append("\\r");
            } else if (c == '\t') {
                builder.append("\\t");
            } else if (c < ' ') {
                builder.append("\\u");
                VpnUtils.checkRadix(16);
                // The code point in hex is left-padded with zeros to four digits, so 0x1f gives
                // "1f" and then "001f".
                String hex = Integer.toString(c, 16);
                Intrinsics.checkNotNullExpressionValue(hex, "toString(...)");
                CharSequence padded;
                // Chars below a space need at most two hex digits, so the padding branch is the
                // one taken here.
                if (4 <= hex.length()) {
                    padded = hex.subSequence(0, hex.length());
                } else {
                    StringBuilder padding = new StringBuilder(4);
                    int missing = 4 - hex.length();
                    int zeros = 1;
                    if (1 <= missing) {
                        while (true) {
                            padding.append('0');
                            if (zeros == missing) break;
                            zeros++;
                        }
                    }
                    padding.append(hex);
                    padded = padding;
                }
                builder.append(padded.toString());
            } else {
                builder.append(c);
            }
        }
        builder.append('\"');
    }

    /**
     * Writes value to builder as JSON, recursing into maps and iterables. null, booleans and
     * numbers are written bare, strings are escaped, and any other object is written as the string
     * of its toString.
     */
    public static void appendJsonValue(StringBuilder builder, Object value) {
        if (value == null) {
            builder.append("null");
            return;
        }
        if (value instanceof Boolean) {
            builder.append((Boolean) value ? "true" : "false");
            return;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // JSON has no NaN or Infinity, so those numbers are written as null; finite numbers
            // keep their own toString form.
            if (!Double.isNaN(number) && !Double.isInfinite(number)) {
                builder.append(value.toString());
            } else {
                builder.append("null");
            }
            return;
        }
        if (value instanceof String) {
            VpnUtils.appendJsonString(builder, (String) value);
            return;
        }
        if (value instanceof Map) {
            boolean first = true;
            builder.append('{');
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) value).entrySet()) {
                Object key = entry.getKey();
                Object entryValue = entry.getValue();
                if (!first) {
                    builder.append(',');
                }
                String keyText;
                // Keys are written through toString, so the number 1 becomes "1". A null key
                // becomes "", and two keys with the same text produce duplicate names in the
                // output.
                if (key == null || (keyText = key.toString()) == null) {
                    keyText = "";
                }
                VpnUtils.appendJsonString(builder, keyText);
                builder.append(':');
                VpnUtils.appendJsonValue(builder, entryValue);
                first = false;
            }
            builder.append('}');
            return;
        }
        if (value instanceof Iterable) {
            boolean first = true;
            builder.append('[');
            for (Object element : (Iterable) value) {
                if (!first) {
                    builder.append(',');
                }
                VpnUtils.appendJsonValue(builder, element);
                first = false;
            }
            builder.append(']');
            return;
        }
        // Types the cases above do not handle, such as arrays or custom objects, fall back to a
        // quoted toString.
        VpnUtils.appendJsonString(builder, value.toString());
    }

    /**
     * Reads a JSON field as a long. Numbers are truncated, so 3.9 gives 3. Strings are trimmed and
     * parsed with the clamping of parseLongOrNull, so " 12 " gives 12. null and any other value
     * give 0.
     */
    public static long toLongValue(Object value) {
        long result;
        if (value instanceof Number) {
            result = ((Number) value).longValue();
        } else {
            if (value instanceof String) {
                // A string that does not parse falls through to 0 instead of failing.
                Long parsed = VpnUtils.parseLongOrNull(StringsKt.trim((String) value).toString());
                if (parsed != null) {
                    return parsed;
                }
            }
            result = 0L;
        }
        return result;
    }

    /**
     * Accepts radixes 2 to 36 inclusive, the range of Character.forDigit, and throws
     * IllegalArgumentException otherwise.
     */
    public static void checkRadix(int radix) {
        if (2 <= radix && radix < 37) return;
        throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
    }

    /**
     * Unlike Math.max, a NaN in b is not propagated: maxDouble(1.0, NaN) returns 1.0, while a NaN
     * in a is returned as is.
     */
    public static double maxDouble(double a, double b) {
        if (a < b) return b;
        return a;
    }

    public static long maxLong(long a, long b) {
        if (a < b) return b;
        return a;
    }

    /**
     * Clamps value into [min, max], e.g. (15, 0, 10) gives 10. Throws if min > max.
     */
    public static int coerceInInt(int value, int min, int max) {
        StringBuilder message;
        if (min > max) {
            message = new StringBuilder("Cannot coerce value to an empty range: maximum ");
            message.append(max);
            message.append(" is less than minimum ");
            message.append(min);
            message.append('.');
            throw new IllegalArgumentException(message.toString());
        }
        if (value < min) {
            return min;
        }
        if (value <= max) return value;
        return max;
    }

    /**
     * The long form of coerceInInt, for example (-5, 0, 10) gives 0; min greater than max throws
     * IllegalArgumentException.
     */
    public static long coerceInLong(long value, long min, long max) {
        StringBuilder message;
        if (min > max) {
            message = new StringBuilder("Cannot coerce value to an empty range: maximum ");
            message.append(max);
            message.append(" is less than minimum ");
            message.append(min);
            message.append('.');
            throw new IllegalArgumentException(message.toString());
        }
        if (value < min) {
            return min;
        }
        if (value <= max) return value;
        return max;
    }

    /**
     * All three scroll helpers return 0 when the layout manager has no children, the state has no
     * items, or either view is null. Without smoothScrollbarEnabled, the result is the gap between
     * the two views' positions plus one, e.g. 3 and 7 give 5. With it, it is the span from the start
     * child's decorated start to the end child's decorated end, capped at the total space.
     */
    public static int calculateScrollRange(RecyclerView.State state, OrientationHelper orientationHelper, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0) return 0;
        if (state.getItemCount() == 0) return 0;
        if (startChild == null) return 0;
        if (endChild == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        }
        // Decorated edges include margins and item decorations, so the span measures what is
        // actually drawn between the two children.
        return Math.min(orientationHelper.getTotalSpace(), orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild));
    }

    public static int calculateScrollOffset(RecyclerView.State state, OrientationHelper orientationHelper, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled, boolean reverseLayout) {
        if (layoutManager.getChildCount() == 0) return 0;
        if (state.getItemCount() == 0) return 0;
        if (startChild == null) return 0;
        if (endChild == null) {
            return 0;
        }
        // itemsBefore starts as the smaller position. With reverseLayout it is the item count minus
        // the larger position minus 1, never below 0. Example: 20 items and positions 5 and 9 give
        // 5, or 10 with reverseLayout.
        int itemsBefore = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
        int maxPosition = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
        itemsBefore = reverseLayout ? Math.max(0, state.getItemCount() - maxPosition - 1) : Math.max(0, itemsBefore);
        if (!smoothScrollbarEnabled) return itemsBefore;
        int laidOutArea = orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild);
        // With smoothScrollbarEnabled, itemsBefore is scaled by the average span per position and
        // shifted by the start padding minus the start child's decorated start. Example: a span of
        // 400 over positions 5 and 9 (5 positions) is 80 per position, so 5 items before give 400
        // plus that shift.
        return Math.round(itemsBefore * ((float) Math.abs(laidOutArea) / (float) (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1)) + (float) (orientationHelper.getStartAfterPadding() - orientationHelper.getDecoratedStart(startChild)));
    }

    public static int calculateScrollExtent(RecyclerView.State state, OrientationHelper orientationHelper, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0) return 0;
        if (state.getItemCount() == 0) return 0;
        if (startChild == null) return 0;
        if (endChild == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            // Without smooth scrolling, the extent is counted in items, matching the item-based
            // range and offset.
            return state.getItemCount();
        }
        // With smoothScrollbarEnabled, the result is the span per position times the item count,
        // truncated. Example: 400 over 5 positions with 20 items gives 1600.
        float laidOutArea = (float) (orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild));
        float itemRange = (float) (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1);
        return (int) (laidOutArea / itemRange * (float) state.getItemCount());
    }

    /**
     * Returns an emoji config backed by a content provider that answers the LOAD_EMOJI_FONT
     * action, or null when no provider passes the system check or its package cannot be read.
     */
    public static FontRequestEmojiCompatConfig createEmojiFontConfig(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider");
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        Iterator<ResolveInfo> iterator = packageManager.queryIntentContentProviders(intent, 0).iterator();
        ProviderInfo providerInfo;
        // Use the first content provider that belongs to a system app.
        while (true) {
            if (!iterator.hasNext()) {
                providerInfo = null;
                break;
            }
            providerInfo = iterator.next().providerInfo;
            if (providerInfo == null) {
                continue;
            }
            ApplicationInfo applicationInfo = providerInfo.applicationInfo;
            if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                break;
            }
        }
        FontRequest fontRequest;
        if (providerInfo != null) {
            try {
                String authority = providerInfo.authority;
                String packageName = providerInfo.packageName;
                // The provider package's signing certificates are read so the FontRequest can
                // check the provider against them.
                Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                ArrayList signatureBytes = new ArrayList<>();
                for (int i = 0; i < signatures.length; i++) {
                    signatureBytes.add(signatures[i].toByteArray());
                }
                // FontRequest takes a list of certificate sets; all signatures go into one set,
                // wrapped in a single-element list.
                List certificates = Collections.singletonList(signatureBytes);
                fontRequest = new FontRequest(authority, packageName, "emojicompat-emoji-font", certificates);
            }
            catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // A package that disappears between the query and this lookup is logged, and the
                // method then returns null instead of throwing.
                Log.wtf("emoji2.text.DefaultEmojiConfig", nameNotFoundException);
                fontRequest = null;
            }
        } else {
            fontRequest = null;
        }
        return fontRequest != null ? new FontRequestEmojiCompatConfig(context, fontRequest) : null;
    }

    /**
     * Chooses whether to move from the current channel tag to the target and returns two flags and
     * a reason string. A blank target never switches. MANUAL always sets both flags. Otherwise the
     * result depends on whether the channel is alive and whether a current tag exists.
     */
    public static SwitchDecision decideChannelSwitch(RecoveryReason recoveryReason, String currentTag, String targetTag, boolean channelAlive) {
        Intrinsics.checkNotNullParameter(currentTag, "currentTag");
        Intrinsics.checkNotNullParameter(targetTag, "targetTag");
        if (StringsKt.isBlank(targetTag)) {
            return new SwitchDecision(false, false, "empty_target");
        }
        if (recoveryReason == RecoveryReason.MANUAL) {
            return new SwitchDecision(true, true, "manual_switch");
        }
        // This branch is taken when the channel is alive, or when there is no current tag and the
        // reason is not DEAD_CHANNEL. A target equal to the current tag then needs no switch.
        if (channelAlive || StringsKt.isBlank(currentTag)) {
            if (recoveryReason != RecoveryReason.DEAD_CHANNEL || channelAlive) {
                if (targetTag.equals(currentTag)) {
                    return new SwitchDecision(false, false, "same_channel");
                }
                String reason;
                // DEAD_CHANNEL on a live channel is reported as degraded_alive. Other reasons use
                // their enum name in lower case, so a constant named FOO_BAR gives "foo_bar".
                if (recoveryReason == RecoveryReason.DEAD_CHANNEL) {
                    reason = "degraded_alive";
                } else {
                    reason = recoveryReason.name().toLowerCase(Locale.US);
                }
                return new SwitchDecision(true, false, reason);
            }
        }
        // This is reached when the channel is dead and a current tag exists, or when there is no
        // current tag and the reason is DEAD_CHANNEL. The target is non-blank here, and the second
        // flag is always true.
        boolean shouldSwitch = !targetTag.equals(currentTag) || !StringsKt.isBlank(currentTag);
        return new SwitchDecision(shouldSwitch, true, "dead_channel");
    }

    /**
     * Builds the built-in RoutingPolicy used when no server config is present and used by
     * parseServerConfig as its base. All five nodes start with the same status values and their
     * own RTT, weights and extra values. Each traffic class gets a domain list taken from
     * RoutingPolicy.
     */
    public static RoutingPolicy defaultRoutingPolicy() {
        NodePolicyStatus msk = new NodePolicyStatus("msk", "green", "\ud83d\udfe2", "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e", 28L, "5/5",
                1.25, 1.2, 768);
        Pair mskEntry = new Pair("msk", msk);
        NodePolicyStatus hel2 = new NodePolicyStatus("hel2", "green", "\ud83d\udfe2", "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e", 42L, "5/5",
                1.22, 1.05, 38, 0.6);
        Pair hel2Entry = new Pair("hel2", hel2);
        NodePolicyStatus hel1 = new NodePolicyStatus("hel1", "green", "\ud83d\udfe2", "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e", 44L, "5/5",
                1.15, 1.0, 29, 0.4);
        Pair hel1Entry = new Pair("hel1", hel1);
        NodePolicyStatus yc = new NodePolicyStatus("yc", "green", "\ud83d\udfe2", "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e", 18L, "5/5",
                0.75, 1.35, 768);
        Pair ycEntry = new Pair("yc", yc);
        Pair[] nodes = new Pair[5];
        nodes[0] = mskEntry;
        nodes[1] = hel2Entry;
        nodes[2] = hel1Entry;
        nodes[3] = ycEntry;
        NodePolicyStatus prg = new NodePolicyStatus("prg", "green", "\ud83d\udfe2", "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e", 58L, "5/5",
                1.0, 0.9, 768);
        nodes[4] = new Pair("prg", prg);
        // mapOf keeps insertion order, so iteration goes msk, hel2, hel1, yc, prg.
        Map nodeMap = MapsKt.mapOf(nodes);
        Pair[] classes = new Pair[5];
        // DIRECT_RU starts with no domains.
        classes[0] = new Pair(TrafficKind.DIRECT_RU, EmptyList.INSTANCE);
        classes[1] = new Pair(TrafficKind.MEDIA_VIDEO, RoutingPolicy.YOUTUBE_DOMAINS);
        classes[2] = new Pair(TrafficKind.REALTIME_TCP, RoutingPolicy.TELEGRAM_DOMAINS);
        classes[3] = new Pair(TrafficKind.REALTIME_UDP, RoutingPolicy.CALL_DOMAINS);
        classes[4] = new Pair(TrafficKind.WEB_BLOCKED, RoutingPolicy.RESTRICTED_DOMAINS);
        Map classMap = MapsKt.mapOf(classes);
        // AI_DOMAINS is passed as the clean-IP pin list; getDefaultExcludedDomains returns
        // the same list.
        return new RoutingPolicy(1, "", nodeMap, classMap, RoutingPolicy.AI_DOMAINS, RoutingPolicy.DOMESTIC_DOMAINS, null);
    }

    /**
     * With ignoreCase true, compares ignoring case by checking both the upper- and lower-case forms,
     * because for some pairs only one mapping matches. Example: 'İ' (U+0130) and 'i' differ in
     * upper case but match in lower case.
     */
    public static final boolean charEquals(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) return false;
        first = Character.toUpperCase(first);
        second = Character.toUpperCase(second);
        if (first != second) {
            if (Character.toLowerCase(first) != Character.toLowerCase(second)) return false;
        }
        return true;
    }

    /**
     * Formats one value; depth and indent are only forwarded to nested objects and arrays. Values other
     * than booleans and numbers are quoted.
     */
    public static String formatJsonValue(Object value, int depth, int indent) {
        if (value == null) return "null";
        return value instanceof JsonObject ? ((JsonObject) value).formatIndented(depth, indent) : (value instanceof JsonArray ? ((JsonArray) value).formatIndented(depth, indent) : (!(value instanceof Boolean) && !(value instanceof Number) ? VpnUtils.quoteJson(value.toString()) : value.toString()));
    }

    /**
     * Builds a RoutingPolicy from server JSON layered over defaultRoutingPolicy. Returns null for
     * null or blank input, unparsable JSON, or a non-object root. Missing or invalid sections keep
     * the defaults.
     */
    public static RoutingPolicy parseServerConfig(String json) {
        if (json == null || StringsKt.isBlank(json)) {
            return null;
        }
        Serializable parsed;
        if (!StringsKt.isBlank(json)) {
            try {
                parsed = new JsonParser(0, json).parseSerializable();
            }
            catch (Throwable throwable) {
                // A parse exception is kept as a failure value and becomes null just below, so bad
                // JSON gives null instead of an exception.
                parsed = (Serializable) ResultKt.createFailure(throwable);
            }
            if (parsed instanceof Failure) {
                parsed = null;
            }
        } else {
            parsed = null;
        }
        Map rootMap = parsed instanceof Map ? (Map) parsed : null;
        JsonObject root = rootMap == null ? null : new JsonObject(rootMap);
        if (root == null) {
            return null;
        }
        RoutingPolicy defaults = VpnUtils.defaultRoutingPolicy();
        // The map is a copy of the defaults, so nodes that are absent from the JSON keep their
        // default status.
        LinkedHashMap nodes = new LinkedHashMap<>(defaults.nodes);
        JsonObject nodesJson = root.optObject("nodes");
        if (nodesJson != null) {
            // Only these five ids are read from the nodes object; other ids in the JSON are
            // ignored.
            for (String nodeId : (List<String>) CollectionsKt.listOf(new String[]{"msk", "hel2", "hel1", "yc", "prg"})) {
                JsonObject nodeJson = nodesJson.optObject(nodeId);
                if (nodeJson == null) {
                    continue;
                }
                NodePolicyStatus base = (NodePolicyStatus) nodes.get(nodeId);
                if (base == null) {
                    // This base is used only when the defaults lack the id; its fields fill in
                    // whatever the JSON omits.
                    base = new NodePolicyStatus(nodeId, null, null, null, 0L, null, 0.0, 0.0, 1022);
                }
                String status = base.status;
                // A blank status in the JSON keeps the base status rather than clearing it.
                String statusValue = nodeJson.optString("status", status);
                if (!StringsKt.isBlank(statusValue)) {
                    status = statusValue;
                }
                // The badge and label fall back according to the status, compared in lower case:
                // "red" and "yellow" each have their own pair, and any other value gets the green
                // pair. An explicit badge or label in the JSON overrides them.
                String statusKey = status.toLowerCase(Locale.US);
                String badge = nodeJson.optString("badge",
                        statusKey.equals("red") ? "\ud83d\udd34" : statusKey.equals("yellow") ? "\ud83d\udfe1" : "\ud83d\udfe2");
                String label = nodeJson.optString("label",
                        statusKey.equals("red") ? "\u041d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e"
                        : statusKey.equals("yellow") ? "\u0421\u0440\u0435\u0434\u043d\u0435"
                        : "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e");
                LinkedHashMap values = nodeJson.values;
                // Weights and lb_share are taken only when the JSON value is a number; a quoted
                // number such as "1.2" keeps the base value.
                Object wifiValue = values.get("weight_wifi");
                Number wifiNumber = wifiValue instanceof Number ? (Number) wifiValue : null;
                double weightWifi = wifiNumber != null ? wifiNumber.doubleValue() : base.weightWifi;
                Object cellValue = values.get("weight_cell");
                Number cellNumber = cellValue instanceof Number ? (Number) cellValue : null;
                double weightCell = cellNumber != null ? cellNumber.doubleValue() : base.weightCell;
                Object shareValue = values.get("lb_share");
                Number shareNumber = shareValue instanceof Number ? (Number) shareValue : null;
                double lbShare = shareNumber != null ? shareNumber.doubleValue() : base.lbShare;
                // optInt is passed its fallback first and the key second, the reverse of
                // optString. The base RTT is narrowed to int for that fallback.
                nodes.put(nodeId, new NodePolicyStatus(nodeId, statusKey, badge, label, nodeJson.optInt((int) base.rttMs, "rtt_ms"),
                        nodeJson.optString("app_score", base.appScore), weightWifi, weightCell, nodeJson.optInt(base.loadPct, "load_pct"), lbShare));
            }
        }
        Map classDomains = new LinkedHashMap<>(defaults.classDomains);
        JsonObject classJson = root.optObject("class_domains");
        if (classJson != null) {
            EnumEntries kinds = TrafficKind.entries;
            Iterator kindIterator = kinds.iterator();
            while (kindIterator.hasNext()) {
                TrafficKind trafficKind = (TrafficKind) kindIterator.next();
                // Classes are looked up by each TrafficKind key. A class missing from the JSON
                // keeps its default domains.
                JsonArray array = classJson.optArray(trafficKind.key);
                if (array == null) {
                    continue;
                }
                ArrayList rawDomains = array.toStringList();
                ArrayList domains = new ArrayList<>();
                for (String domain : (ArrayList<String>) rawDomains) {
                    String normalized = DomainNormalizer.normalizeDomain(domain);
                    if (normalized != null) {
                        domains.add(normalized);
                    }
                }
                Collection unique = CollectionsKt.distinct(domains);
                // After normalizing and removing duplicates, an empty list keeps the defaults,
                // except for DIRECT_RU, which the server may clear to no domains.
                if (unique.isEmpty() && trafficKind != TrafficKind.DIRECT_RU) {
                    continue;
                }
                classDomains.put(trafficKind, unique);
            }
        }
        JsonArray pinArray = root.optArray("ai_clean_ip_pin");
        List cleanIpPin;
        if (pinArray != null) {
            ArrayList rawPins = pinArray.toStringList();
            ArrayList pins = new ArrayList<>();
            for (String pin : (ArrayList<String>) rawPins) {
                String normalized = DomainNormalizer.normalizeDomain(pin);
                if (normalized != null) {
                    pins.add(normalized);
                }
            }
            cleanIpPin = CollectionsKt.distinct(pins);
            // A pin list that ends up empty after normalization falls back to the default pins
            // rather than removing them.
            if (cleanIpPin.isEmpty()) {
                cleanIpPin = null;
            }
            if (cleanIpPin == null) {
                cleanIpPin = defaults.aiCleanIpPin;
            }
        } else {
            cleanIpPin = defaults.aiCleanIpPin;
        }
        JsonObject sniJson = root.optObject("sni_rotation");
        List acceptedSnis;
        if (sniJson != null) {
            JsonArray sniArray = sniJson.optArray("accepted_snis");
            if (sniArray != null) {
                ArrayList rawSnis = sniArray.toStringList();
                ArrayList snis = new ArrayList<>();
                // SNIs are only screened for blank entries, not trimmed or normalized; an empty
                // result keeps the default list.
                for (Object sni : rawSnis) {
                    if (!StringsKt.isBlank((String) sni)) {
                        snis.add(sni);
                    }
                }
                if (snis.isEmpty()) {
                    snis = null;
                }
                acceptedSnis = snis != null ? snis : defaults.acceptedSnis;
            } else {
                acceptedSnis = defaults.acceptedSnis;
            }
        } else {
            acceptedSnis = defaults.acceptedSnis;
        }
        JsonObject tgJson = root.optObject("emergency_tg_fallback");
        // The longer key wins when both are present; emergency_tg is read only when
        // emergency_tg_fallback is missing.
        if (tgJson == null) {
            tgJson = root.optObject("emergency_tg");
        }
        TgFallbackConfig fallback;
        if (tgJson != null) {
            String typeValue = tgJson.optString("type", "socks");
            String type = StringsKt.isBlank(typeValue) ? "socks" : typeValue;
            // Each field accepts an alias (server, user, pass) when the main key is absent, and
            // the value is trimmed.
            String host = StringsKt.trim(tgJson.optString("host", tgJson.optString("server", ""))).toString();
            int port = tgJson.optInt(0, "port");
            String username = StringsKt.trim(tgJson.optString("username", tgJson.optString("user", ""))).toString();
            String password = StringsKt.trim(tgJson.optString("password", tgJson.optString("pass", ""))).toString();
            String secret = StringsKt.trim(tgJson.optString("secret", "")).toString();
            String sni = StringsKt.trim(tgJson.optString("sni", "")).toString();
            TgFallbackConfig config = new TgFallbackConfig(port, type, host, username, password, secret, sni);
            // A config that fails its own isValid check is dropped, leaving the policy without a
            // fallback.
            fallback = !config.isValid() ? null : config;
        } else {
            fallback = null;
        }
        // schema_version defaults to 1 and updated_at to "", the same values defaultRoutingPolicy
        // uses.
        return new RoutingPolicy(root.optInt(1, "schema_version"), root.optString("updated_at", ""), nodes, classDomains,
                cleanIpPin, acceptedSnis, fallback);
    }

    public static List getDefaultExcludedDomains() {
        return RoutingPolicy.AI_DOMAINS;
    }

    /**
     * Formats a start/end pair of UTC millis as labels, leaving a null side null. With one side
     * missing, the other is formatted by formatDate. With both present, the year is left out of
     * both only when both fall in the current year. It is added to the end alone when they share
     * another year, and to both when their years differ.
     */
    public static androidx.core.util.Pair formatDateRange(Long start, Long end) {
        androidx.core.util.Pair range;
        if (start == null && end == null) {
            range = new androidx.core.util.Pair(null, null);
        } else if (start == null) {
            range = new androidx.core.util.Pair(null, VpnUtils.formatDate(end));
        } else if (end == null) {
            range = new androidx.core.util.Pair(VpnUtils.formatDate(start), null);
        } else {
            Calendar today = utcCalendar();
            Calendar startCalendar = utcCalendar();
            startCalendar.setTimeInMillis(start);
            Calendar endCalendar = utcCalendar();
            endCalendar.setTimeInMillis(end);
            // Years are compared in UTC, the same zone the formatters use, so a label never shows
            // a year that differs from the one compared.
            if (startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)) {
                if (startCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                    range = new androidx.core.util.Pair(VpnUtils.formatMonthDay(start, Locale.getDefault()),
                            VpnUtils.formatMonthDay(end, Locale.getDefault()));
                } else {
                    range = new androidx.core.util.Pair(VpnUtils.formatMonthDay(start, Locale.getDefault()),
                            VpnUtils.formatYearMonthDay(end, Locale.getDefault()));
                }
            } else {
                range = new androidx.core.util.Pair(VpnUtils.formatYearMonthDay(start, Locale.getDefault()),
                        VpnUtils.formatYearMonthDay(end, Locale.getDefault()));
            }
        }
        return range;
    }

    /**
     * Formats millis as month and day when its UTC year is the current UTC year, and adds the year
     * otherwise.
     */
    public static String formatDate(long millis) {
        Calendar today = utcCalendar();
        Calendar calendar = utcCalendar();
        calendar.setTimeInMillis(millis);
        if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            return VpnUtils.formatMonthDay(millis, Locale.getDefault());
        }
        return VpnUtils.formatYearMonthDay(millis, Locale.getDefault());
    }

    /**
     * Before API 31 EdgeEffect does not expose a distance, so 0 is reported, which means no pull
     * is active.
     */
    public static float getEdgeDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) return EdgeEffectCompat.getDistance(edgeEffect);
        return 0.0f;
    }

    /**
     * Reads the platform emoji consistency set through reflection and returns an empty set when
     * the class or method is missing, the call returns null, anything throws, or any element is
     * not an int array.
     */
    public static Set getEmojiConsistencySet() {
        try {
            Object result = Class.forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet", new Class[0]).invoke(null, new Object[0]);
            if (result == null) {
                return Collections.emptySet();
            }
            Set set = (Set) result;
            Iterator iterator = set.iterator();
            do {
                // The platform's set itself is returned once every element has been checked as an
                // int array.
                if (!iterator.hasNext()) return set;
            } while (iterator.next() instanceof int[]);
            return Collections.emptySet();
        }
        catch (Throwable throwable) {
            return Collections.emptySet();
        }
    }

    /**
     * The skeleton gives the fields and the locale orders them, so the same millis may read
     * day-first or month-first. Both date formatters work in UTC.
     */
    public static String formatMonthDay(long millis, Locale locale) {
        return utcDateFormat("MMMd", locale).format(new Date(millis));
    }

    public static String formatYearMonthDay(long millis, Locale locale) {
        return utcDateFormat("yMMMd", locale).format(new Date(millis));
    }

    /**
     * The date helpers work in UTC, as material's date picker does; its own helpers are not
     * public.
     */
    private static Calendar utcCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The formatter is set to UTC to match utcCalendar, so the year check and the printed date
     * agree.
     */
    private static DateFormat utcDateFormat(String skeleton, Locale locale) {
        DateFormat format = DateFormat.getInstanceForSkeleton(skeleton, locale);
        format.setTimeZone(android.icu.util.TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Joins the two parts from describeNode with a space for any non-blank tag, so a prg tag gives
     * the prg emoji, a space and its name. A blank tag gives a fixed auto-select text.
     */
    public static String describeTag(String tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        if (StringsKt.isBlank(tag)) return "\u0410\u0432\u0442\u043e\u0432\u044b\u0431\u043e\u0440";
        Pair node = VpnUtils.describeNode(VpnUtils.nodeIdFromTag(tag));
        return (String) node.getFirst() + " " + (String) node.getSecond();
    }

    /**
     * InputType.TYPE_NULL marks a field that takes no text input.
     */
    public static boolean hasInputType(EditText editText) {
        int inputType = editText.getInputType();
        if (inputType == InputType.TYPE_NULL) return false;
        return true;
    }

    /**
     * The static helpers do not call these three callbacks; subclasses implement them for error,
     * font-loaded and value events.
     */
    public abstract void onError(Throwable error);

    public abstract void onFontLoaded(MetadataRepo metadata);

    public abstract void onValue(Object value);
}
