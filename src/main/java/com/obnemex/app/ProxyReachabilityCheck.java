/*
 * Coroutine body that returns whether traffic through a proxy works. When connected is false it
 * returns false without any network call. Otherwise it runs ProbeUtils.measureDownload through the
 * proxy and reports the ok flag from that result.
 */
package com.obnemex.app;

import java.net.Proxy;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class ProxyReachabilityCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public final boolean connected;
    public final Proxy proxy;

    public ProxyReachabilityCheck(boolean connected, Proxy proxy, Continuation continuation) {
        super(2, continuation);
        this.connected = connected;
        this.proxy = proxy;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ProxyReachabilityCheck) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each run gets a fresh instance with the same connected flag and proxy.
        return new ProxyReachabilityCheck(connected, proxy, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        boolean ok;
        if (!connected) {
            ok = false;
        } else {
            Proxy proxy = this.proxy;
            // When connected is true the proxy must be non-null; a null fails here before any
            // probe starts.
            Intrinsics.checkNotNull(proxy);
            // optBoolean yields false if the result has no ok key.
            ok = ProbeUtils.measureDownload(proxy).optBoolean("ok");
        }
        return ok;
    }
}
