/*
 * Coroutine body that returns a lease JSON object for a device. Unless forceRefresh is set, a
 * lease from ConfigFetcher.loadLease is returned first if there is one. Otherwise it posts one
 * request to four fixed HTTPS endpoints in turn, then to a probe host on each port in
 * ConfigFetcher.ports, and writes the first response to the lease file before returning it. If
 * every attempt yields null, it falls back to loadLease with a one-day age argument. invoke builds
 * a fresh instance through create and runs invokeSuspend with Unit.
 */
package com.obnemex.app;

import android.content.Context;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.coroutines.CoroutineScope;

public final class LeaseFetcher extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final String deviceId;
    /**
     * Always true in this class, so the probe stage always runs once all the HTTPS endpoints have
     * returned null.
     */
    public final boolean allowProbe = true;
    public final boolean forceRefresh;
    /**
     * Set by create; invokeSuspend never reads it.
     */
    public Object scope;

    public LeaseFetcher(boolean forceRefresh, Context context, String deviceId, Continuation continuation) {
        super(2, continuation);
        this.forceRefresh = forceRefresh;
        this.context = context;
        this.deviceId = deviceId;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each call runs on a new instance from create, so this instance's fields are only copied
        // and never changed.
        return ((LeaseFetcher) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        LeaseFetcher fetcher = new LeaseFetcher(this.forceRefresh, this.context, this.deviceId, continuation);
        fetcher.scope = scope;
        return fetcher;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // Rethrows a failure delivered as the resume value before any work starts.
            ResultKt.throwOnFailure(result);
            boolean forceRefresh = this.forceRefresh;
            Context context = this.context;
            // With forceRefresh false, a stored lease skips every network call; with forceRefresh
            // true, the stored lease is only consulted at the very end.
            if (!forceRefresh) {
                JSONObject cachedLease = ConfigFetcher.loadLease(context, null);
                if (cachedLease != null) {
                    return cachedLease;
                }
            }
            // The request body is built once and sent unchanged to every endpoint and probe port.
            JSONObject request = new JSONObject();
            request.put("device_id", this.deviceId);
            request.put("client", "android");
            request.put("version", "3.4.1");
            String requestBody = request.toString();
            Intrinsics.checkNotNullExpressionValue(requestBody, "toString(...)");
            Iterator urls = CollectionsKt.listOf(new String[]{"https://node1.example:8443/api/v2/lease", "https://node2.example/api/v2/lease", "https://node3.example/api/v2/lease", "https://node4.example/api/v2/lease"}).iterator();
            while (urls.hasNext()) {
                // A null from postJson counts as a failed endpoint and moves on to the next URL;
                // the first non-null response ends the search.
                JSONObject lease = ConfigFetcher.postJson((String) urls.next(), requestBody, null);
                if (lease != null) {
                    // Records the fetch time in epoch milliseconds inside the lease before it is
                    // stored and returned.
                    lease.put("_fetched_at_ms", System.currentTimeMillis());
                    // A failure while writing the lease file is caught and discarded, so the
                    // fetched lease is still returned when caching fails.
                    try {
                        File leaseFile = ConfigFetcher.getLeaseFile(context);
                        String text = lease.toString(2);
                        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                        FilesKt.writeText(leaseFile, text, Charsets.UTF_8);
                    } catch (Throwable th) {
                        ResultKt.createFailure(th);
                    }
                    return lease;
                }
            }
            if (this.allowProbe) {
                Iterator ports = ConfigFetcher.ports.iterator();
                while (ports.hasNext()) {
                    int port = ((Number) ports.next()).intValue();
                    // Probe requests use plain HTTP, with the port passed to postJson as a
                    // separate argument instead of being part of the URL.
                    JSONObject probeLease = ConfigFetcher.postJson("http://probe.internal/api/v2/lease", requestBody, new Integer(port));
                    if (probeLease != null) {
                        probeLease.put("_fetched_at_ms", System.currentTimeMillis());
                        try {
                            File leaseFile = ConfigFetcher.getLeaseFile(context);
                            String text = probeLease.toString(2);
                            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                            FilesKt.writeText(leaseFile, text, Charsets.UTF_8);
                        } catch (Throwable th) {
                            ResultKt.createFailure(th);
                        }
                        return probeLease;
                    }
                }
            }
            // Last resort once every endpoint and port has failed: 86,400,000 ms is one day,
            // passed to loadLease as the maximum age.
            Long maxAgeMs = new Long(86400000L);
            return ConfigFetcher.loadLease(context, maxAgeMs);
        } catch (Throwable th) {
            // Any throwable is rethrown unchanged through sneakyThrow, including checked ones that
            // invokeSuspend does not declare.
            throw sneakyThrow(th);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable leaves unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
