/*
 * Queries the server list at "/api/v1/check" as the body of a coroutine by handing the captured
 * headers, servers, timeout and ApiClient to ActivationRepository.queryServers, whose result it
 * returns unchanged. create copies this configuration into a new instance for each run and invoke
 * starts it at once with Unit. Unlike the prefs coroutines it does not keep the scope it is given.
 */
package com.obnemex.app;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import app.util.ApiClient;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

public final class ServerCheckCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LinkedHashMap headers;
    public final List servers;
    public final int timeoutMs;
    public final ApiClient apiClient;

    public ServerCheckCoroutine(int timeoutMs, Continuation continuation, ApiClient apiClient, LinkedHashMap headers, List servers) {
        super(2, continuation);
        this.headers = headers;
        this.servers = servers;
        this.timeoutMs = timeoutMs;
        this.apiClient = apiClient;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((ServerCheckCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ServerCheckCoroutine(this.timeoutMs, completion, this.apiClient, this.headers, this.servers);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if resumed with a failure; errors from queryServers are not caught here and
        // reach the caller.
        ResultKt.throwOnFailure(result);
        return ActivationRepository.queryServers("/api/v1/check", this.headers, this.servers, this.timeoutMs, this.apiClient);
    }
}
