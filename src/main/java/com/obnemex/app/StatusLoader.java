/*
 * Coroutine body that refreshes the cluster status with a conditional GET. It sends the ETag saved
 * in shared preferences to four fixed HTTPS URLs in order, then to a probe host on each port in
 * ConfigFetcher.ports, and stops at the first non-null result. A not-modified result, a missing
 * body, total failure, or a body that fails to parse or save all fall back to
 * ConfigFetcher.loadClusterStatus. A fresh body is written to the cluster status file and its ETag
 * is stored for the next call.
 */
package com.obnemex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class StatusLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set by create; invokeSuspend never reads it.
     */
    public Object scope;
    public final Context context;
    /**
     * Always true, so the probe ports are tried whenever all four HTTPS URLs return null.
     */
    public final boolean allowProbe = true;

    public StatusLoader(Context context, Continuation continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((StatusLoader) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        StatusLoader loader = new StatusLoader(this.context, continuation);
        loader.scope = scope;
        return loader;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Context context = this.context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("avpn_etag_prefs", Context.MODE_PRIVATE);
        // getString returns null when no ETag has been stored yet, and that null is passed to
        // httpGet as it is.
        String savedEtag = sharedPreferences.getString("status_etag", null);
        // A null result means the URL failed; each later URL is tried only while the result is
        // still null.
        EtagFetchResult fetchResult = ConfigFetcher.httpGet("https://node1.example:8443/status.json", null, savedEtag, false);
        if (fetchResult == null) {
            fetchResult = ConfigFetcher.httpGet("https://node2.example/status.json", null, savedEtag, false);
        }
        if (fetchResult == null) {
            fetchResult = ConfigFetcher.httpGet("https://node3.example/status.json", null, savedEtag, false);
        }
        if (fetchResult == null) {
            fetchResult = ConfigFetcher.httpGet("https://node4.example/status.json", null, savedEtag, false);
        }
        if (fetchResult == null && this.allowProbe) {
            Iterator iterator = ConfigFetcher.ports.iterator();
            while (iterator.hasNext()) {
                int port = ((Number) iterator.next()).intValue();
                // The loop stops at the first port that gives a result; if all ports fail,
                // fetchResult stays null.
                fetchResult = ConfigFetcher.httpGet("http://probe.internal/status.json", new Integer(port), savedEtag, false);
                if (fetchResult != null) {
                    break;
                }
            }
        }
        // Not modified means the stored file is still current, so it is returned without any
        // parsing.
        if (fetchResult != null && fetchResult.notModified) {
            return ConfigFetcher.loadClusterStatus(context);
        }
        // A result with no body is treated like a failed fetch.
        if (fetchResult == null || fetchResult.body == null) {
            return ConfigFetcher.loadClusterStatus(context);
        }
        // parsing, caching and storing the new ETag succeed or fail together
        Object result;
        try {
            JSONObject json = new JSONObject(fetchResult.body);
            result = json;
            File file = ConfigFetcher.getClusterStatusFile(context);
            String text = json.toString(2);
            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
            // The file is written before the ETag is saved, so the ETag is stored only for a body
            // that has been parsed and saved; if the write fails, the old ETag stays and the next
            // call fetches again.
            FilesKt.writeText(file, text, Charsets.UTF_8);
            String etag = fetchResult.etag;
            // A missing or blank ETag leaves the previously saved value in place.
            if (etag != null && !StringsKt.isBlank(etag)) {
                // apply writes the preference asynchronously; the in-memory preferences already
                // hold the new value when it returns.
                sharedPreferences.edit().putString("status_etag", etag).apply();
            }
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // On success, the freshly parsed object is returned instead of being read back from the
        // file.
        if (!(result instanceof Result.Failure)) {
            return result;
        }
        return ConfigFetcher.loadClusterStatus(context);
    }
}
