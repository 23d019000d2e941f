/*
 * Uploads preferences to the first server that accepts them and records when that happened. It
 * sends PUT with the given JSON body to each trimmed base URL plus /api/v1/prefs, in list order,
 * and stops at the first 2xx reply. On success it stores a time in seconds under
 * "prefs_updated_at_sec" in PrefStore and returns TRUE. Thrown errors and other codes try the next
 * server, and FALSE means none accepted.
 */
package com.obnemex.app;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import store.PrefStore;
import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import app.util.ApiClient;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

public final class PrefsPushCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final List servers;
    public final PrefStore prefStore;
    public final ApiClient httpClient;
    public final Map headers;
    public final String body;
    public final int timeoutMs;

    public PrefsPushCoroutine(List servers, PrefStore prefStore, ApiClient httpClient, LinkedHashMap headers, String body, int timeoutMs, Continuation continuation) {
        super(2, continuation);
        this.servers = servers;
        this.prefStore = prefStore;
        this.httpClient = httpClient;
        this.headers = headers;
        this.body = body;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((PrefsPushCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        PrefsPushCoroutine prefsPushCoroutine = new PrefsPushCoroutine(this.servers, this.prefStore, this.httpClient, (LinkedHashMap) this.headers, this.body, this.timeoutMs, completion);
        prefsPushCoroutine.scope = value;
        return prefsPushCoroutine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        for (String server : (List<String>) this.servers) {
            // Whitespace and trailing slashes are removed, and blank entries are skipped, as in
            // the prefs fetch.
            String baseUrl = StringsKt.trimEnd(StringsKt.trim(server).toString(), '/');
            if (baseUrl.length() == 0) {
                continue;
            }
            Object response;
            try {
                response = ApiClient.sendRequest("PUT", baseUrl + "/api/v1/prefs", this.headers, this.body, this.timeoutMs);
            } catch (Throwable th) {
                response = ResultKt.createFailure(th);
            }
            if (response instanceof Failure) {
                response = null;
            }
            HttpResponse httpResponse = (HttpResponse) response;
            if (httpResponse == null) {
                continue;
            }
            int statusCode = httpResponse.statusCode;
            // Any 2xx reply counts as success even if its body cannot be parsed; only the stored
            // time depends on the body.
            if (200 <= statusCode && statusCode < 300) {
                Object parsedUpdatedAt;
                try {
                    String responseBody = httpResponse.body;
                    // A null body throws here and is caught below, so the local time is stored
                    // instead.
                    Intrinsics.checkNotNullParameter(responseBody, "raw");
                    JsonParser jsonParser = new JsonParser(1, responseBody);
                    jsonParser.skipWhitespace();
                    LinkedHashMap json = jsonParser.parseObject();
                    jsonParser.skipWhitespace();
                    // Text after the JSON object, other than whitespace, is rejected and also
                    // leads to the local time.
                    if (jsonParser.position < responseBody.length()) {
                        throw new IllegalArgumentException("Unexpected trailing characters in JSON at index " + jsonParser.position);
                    }
                    Object updatedAt = json.get("updated_at");
                    Number number = updatedAt instanceof Number ? (Number) updatedAt : null;
                    // A missing or non-number updated_at gives null rather than a failure.
                    parsedUpdatedAt = number != null ? Long.valueOf(number.longValue()) : null;
                } catch (Throwable th2) {
                    parsedUpdatedAt = ResultKt.createFailure(th2);
                }
                Long serverUpdatedAt = (Long) (parsedUpdatedAt instanceof Failure ? null : parsedUpdatedAt);
                // Without a positive server timestamp the local time is stored
                long updatedAtSec;
                if (serverUpdatedAt != null && serverUpdatedAt.longValue() > 0L) {
                    updatedAtSec = serverUpdatedAt;
                } else {
                    // Milliseconds are divided down to whole seconds, for example 12,345 ms
                    // becomes 12.
                    updatedAtSec = System.currentTimeMillis() / 1000L;
                }
                // The stored value is in seconds whichever source it came from.
                this.prefStore.putLong("prefs_updated_at_sec", updatedAtSec);
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
