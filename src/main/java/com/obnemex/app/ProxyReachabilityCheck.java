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
    public final boolean useProxy;
    public final Proxy proxy;

    public ProxyReachabilityCheck(boolean useProxy, Proxy proxy, Continuation continuation) {
        super(2, continuation);
        this.useProxy = useProxy;
        this.proxy = proxy;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ProxyReachabilityCheck) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ProxyReachabilityCheck(useProxy, proxy, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        boolean ok;
        if (!useProxy) {
            ok = false;
        } else {
            ProbeUtils instance = ProbeUtils.INSTANCE;
            Proxy proxy = this.proxy;
            Intrinsics.checkNotNull(proxy);
            ok = ProbeUtils.measureDownload(proxy).optBoolean("ok");
        }
        return ok;
    }
}
