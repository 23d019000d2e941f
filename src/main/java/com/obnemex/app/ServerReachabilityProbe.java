/*
 * Coroutine body that reports whether any of three fixed servers accepts a TCP connection, using
 * ProbeUtils.tcpPing and its ok flag.
 */
package com.obnemex.app;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ServerReachabilityProbe extends SuspendLambda implements Function2<Object, Object, Object> {
    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ServerReachabilityProbe) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ServerReachabilityProbe(2, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The || chain below short-circuits: once one ping reports ok, the later hosts are not
        // contacted, and false comes back only after all three fail. The third host is checked on
        // port 8443 rather than 443.
        ResultKt.throwOnFailure(result);
        // Reachable as soon as any of the direct servers answers
        return ProbeUtils.tcpPing(443, "203.0.113.10").optBoolean("ok")
                || ProbeUtils.tcpPing(443, "203.0.113.20").optBoolean("ok")
                || ProbeUtils.tcpPing(8443, "203.0.113.30").optBoolean("ok");
    }

    public ServerReachabilityProbe(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
