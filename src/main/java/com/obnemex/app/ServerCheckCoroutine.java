package com.obnemex.app;

import java.util.LinkedHashMap;
import java.util.List;

import D0.Unit;
import H0.Continuation;
import I.ApiClient;
import J0.SuspendLambda;
import Q0.Function2;
import Y0.CoroutineScope;
import a.ProbeHelpers;

/**
 * Coroutine body that sends the server list to the check endpoint through
 * ActivationRepository.queryServers, using the captured headers and timeout.
 */
public final class ServerCheckCoroutine extends SuspendLambda implements Function2 {
    public final LinkedHashMap headers;
    public final List servers;
    public final int timeoutMs;
    public final ApiClient apiClient;

    public ServerCheckCoroutine(int timeoutMs, Continuation continuation, ApiClient apiClient, LinkedHashMap linkedHashMap, List list) {
        this.headers = linkedHashMap;
        this.servers = list;
        this.timeoutMs = timeoutMs;
        this.apiClient = apiClient;
        super(2, continuation);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((ServerCheckCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Each start gets a fresh instance that carries the same headers, servers, client and
        // timeout.
        return new ServerCheckCoroutine(this.timeoutMs, completion, this.apiClient, this.headers, this.servers);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume value is rethrown here, before any request is made.
        ProbeHelpers.throwOnFailure(result);
        return ActivationRepository.queryServers("/api/v1/check", this.headers, this.servers, this.timeoutMs, this.apiClient);
    }
}
