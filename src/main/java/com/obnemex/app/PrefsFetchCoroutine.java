/*
 * Fetches synced preferences from the first server that gives a usable answer and turns them into
 * a SyncedPrefs. For each entry in servers it sends GET to the trimmed base URL plus /api/v1/prefs
 * with the shared headers and timeout, and parses a 2xx body as one JSON object. Thrown errors,
 * codes outside 200 to 299, blank bodies and bad JSON move on to the next server, and null comes
 * back when every server fails. A parsed object that holds no prefs and no positive updated_at
 * also returns null at once, without trying the remaining servers. Missing or mistyped fields fall
 * back to defaults rather than failing.
 */
package com.obnemex.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.coroutines.Continuation;
import app.util.ApiClient;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class PrefsFetchCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the CoroutineScope handed to create; the constructor leaves it null.
     */
    public Object scope;
    public final List servers;
    public final ApiClient httpClient;
    public final Map headers;
    public final int timeoutMs;

    public PrefsFetchCoroutine(int timeoutMs, Continuation continuation, ApiClient httpClient, LinkedHashMap headers, List servers) {
        super(2, continuation);
        this.servers = servers;
        this.httpClient = httpClient;
        this.headers = headers;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((PrefsFetchCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The cast to LinkedHashMap holds because the constructor only accepts a LinkedHashMap for
        // headers.
        PrefsFetchCoroutine prefsFetchCoroutine = new PrefsFetchCoroutine(this.timeoutMs, completion, this.httpClient, (LinkedHashMap) this.headers, this.servers);
        prefsFetchCoroutine.scope = value;
        return prefsFetchCoroutine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        Iterator iterator = this.servers.iterator();
        while (iterator.hasNext()) {
            Boolean highContrastFlag = null;
            // Strips surrounding whitespace and then every trailing slash, so " srv// " becomes
            // "srv" and the request goes to "srv/api/v1/prefs"; entries left empty are skipped.
            String baseUrl = StringsKt.trimEnd(StringsKt.trim((String) iterator.next()).toString(), '/');
            if (baseUrl.length() == 0) {
                continue;
            }
            Object response;
            try {
                // A GET sends no body, hence the null argument.
                response = ApiClient.sendRequest("GET", baseUrl + "/api/v1/prefs", this.headers, null, this.timeoutMs);
            } catch (Throwable th) {
                response = ResultKt.createFailure(th);
            }
            // A thrown error becomes null here so the null check below moves on to the next
            // server.
            if (response instanceof Failure) {
                response = null;
            }
            HttpResponse httpResponse = (HttpResponse) response;
            if (httpResponse == null) {
                continue;
            }
            int statusCode = httpResponse.statusCode;
            // Only 2xx responses are read; any other code falls through to the next server.
            if (200 <= statusCode && statusCode < 300) {
                String body = httpResponse.body;
                if (StringsKt.isBlank(body)) {
                    continue;
                }
                Object parsed;
                try {
                    // The whole body must be one JSON object: after the object only whitespace may
                    // follow, so a body such as {}x throws and is caught below.
                    JsonParser jsonParser = new JsonParser(1, body);
                    jsonParser.skipWhitespace();
                    parsed = jsonParser.parseObject();
                    jsonParser.skipWhitespace();
                    if (jsonParser.position < body.length()) {
                        throw new IllegalArgumentException("Unexpected trailing characters in JSON at index " + jsonParser.position);
                    }
                } catch (Throwable th2) {
                    parsed = ResultKt.createFailure(th2);
                }
                if (parsed instanceof Failure) {
                    parsed = null;
                }
                Map root = (Map) parsed;
                // Unparseable JSON moves on to the next server rather than ending the search.
                if (root == null) {
                    continue;
                }
                // Prefs may come wrapped in a "prefs" object or at the top level
                Object wrapped = root.get("prefs");
                // A "prefs" value that is not a JSON object is ignored, and the root object is
                // read as the prefs instead.
                Map prefs = wrapped instanceof Map ? (Map) wrapped : null;
                if (prefs == null) {
                    prefs = root;
                }
                // updated_at is read from the root first, then from the prefs object, else 0; for
                // example root without it and prefs holding 5 gives 5, while a non-number value
                // counts as missing.
                Object rootUpdatedAt = root.get("updated_at");
                Number rootNumber = rootUpdatedAt instanceof Number ? (Number) rootUpdatedAt : null;
                long updatedAt;
                if (rootNumber != null) {
                    updatedAt = rootNumber.longValue();
                } else {
                    Object prefsUpdatedAt = prefs.get("updated_at");
                    Number prefsNumber = prefsUpdatedAt instanceof Number ? (Number) prefsUpdatedAt : null;
                    updatedAt = prefsNumber != null ? prefsNumber.longValue() : 0L;
                }
                // A body of {} ends the whole search with null here, even if later servers hold
                // data.
                if (prefs.isEmpty() && updatedAt <= 0L) {
                    return null;
                }
                // A non-list value gives an empty set; each item is turned into text and trimmed,
                // nulls and blanks are dropped and duplicates merge, so [" a ", "", null, "a"]
                // gives {"a"}.
                Object excludedValue = prefs.get("excluded_packages");
                Iterable excludedList = excludedValue instanceof List ? (List) excludedValue : null;
                Set excluded;
                if (excludedList != null) {
                    ArrayList<String> list = new ArrayList<>();
                    for (Object item : excludedList) {
                        String text = item != null ? item.toString() : null;
                        String entry = text != null ? StringsKt.trim(text).toString() : null;
                        if (entry != null && entry.length() > 0) {
                            list.add(entry);
                        }
                    }
                    excluded = CollectionsKt.toSet(list);
                } else {
                    excluded = EmptySet.INSTANCE;
                }
                // Same rules as for excluded_packages.
                Object selectedValue = prefs.get("selected_packages");
                Iterable selectedList = selectedValue instanceof List ? (List) selectedValue : null;
                Set selected;
                if (selectedList != null) {
                    ArrayList<String> list = new ArrayList<>();
                    for (Object item : selectedList) {
                        String text = item != null ? item.toString() : null;
                        String entry = text != null ? StringsKt.trim(text).toString() : null;
                        if (entry != null && entry.length() > 0) {
                            list.add(entry);
                        }
                    }
                    selected = CollectionsKt.toSet(list);
                } else {
                    selected = EmptySet.INSTANCE;
                }
                Object routingValue = prefs.get("routing_mode");
                String routingText = routingValue != null ? routingValue.toString() : null;
                // routing_mode keeps its case, unlike pinned_server and theme; missing or blank
                // falls back to "smart_ru".
                String routingMode = routingText != null ? StringsKt.trim(routingText).toString() : null;
                if (routingMode == null || routingMode.length() <= 0) {
                    routingMode = "smart_ru";
                }
                Object pinnedValue = prefs.get("pinned_server");
                String pinnedText = pinnedValue != null ? pinnedValue.toString() : null;
                String pinnedTrimmed = pinnedText != null ? StringsKt.trim(pinnedText).toString() : null;
                String pinnedServer;
                if (pinnedTrimmed != null) {
                    Locale locale = Locale.ROOT;
                    // Lower-cased with Locale.ROOT so the result does not depend on the device
                    // language; missing or blank gives "auto".
                    pinnedServer = pinnedTrimmed.toLowerCase(locale);
                    if (pinnedServer.length() <= 0) {
                        pinnedServer = "auto";
                    }
                } else {
                    pinnedServer = "auto";
                }
                Object themeValue = prefs.get("theme");
                String themeText = themeValue != null ? themeValue.toString() : null;
                String themeTrimmed = themeText != null ? StringsKt.trim(themeText).toString() : null;
                String theme;
                if (themeTrimmed != null) {
                    Locale locale = Locale.ROOT;
                    // A missing theme becomes an empty string, which matches no theme name in the
                    // check below.
                    theme = themeTrimmed.toLowerCase(locale);
                } else {
                    theme = "";
                }
                Object contrastValue = prefs.get("oled_high_contrast");
                if (contrastValue instanceof Boolean) {
                    // Only a real JSON boolean counts; a string such as "true" is ignored and the
                    // theme decides instead.
                    highContrastFlag = (Boolean) contrastValue;
                }
                // For example, with no boolean flag, a theme of " High_Contrast " becomes
                // "high_contrast" and gives true.
                boolean highContrast = highContrastFlag != null ? highContrastFlag.booleanValue() : theme.equals("high_contrast");
                // The fourth argument is always false in this path.
                return new SyncedPrefs(excluded, selected, routingMode, false, pinnedServer, highContrast, updatedAt);
            }
        }
        return null;
    }
}
