/*
 * Coroutine body that checks whether the Telegram Bot API root answers through the given proxy,
 * returning the ok flag from ProbeUtils.fetchPageStatus.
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

public final class TelegramReachabilityCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Proxy proxy;

    public TelegramReachabilityCheck(Proxy proxy, Continuation continuation) {
        super(2, continuation);
        this.proxy = proxy;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((TelegramReachabilityCheck) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each run gets its own instance bound to the same proxy.
        return new TelegramReachabilityCheck(proxy, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Proxy proxy = this.proxy;
        // Unlike ProxyReachabilityCheck, there is no connected flag to skip the check, so the
        // proxy must always be non-null. A null fails here before any request is made.
        Intrinsics.checkNotNull(proxy);
        return ProbeUtils.fetchPageStatus("https://api.telegram.org/", proxy).optBoolean("ok");
    }
}
