package com.obnemex.app;

import android.app.Service;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

/**
 * Stops the service unless its start job is still active.
 */
public final class ServiceStopCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ObneMexService service;

    public ServiceStopCoroutine(ObneMexService service, Continuation continuation) {
        super(2, continuation);
        this.service = service;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ServiceStopCoroutine(this.service, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Job startJob = service.startJob;
        Unit unit = Unit.INSTANCE;
        // The service stays up while a start is still in progress
        if (startJob != null && startJob.isActive()) {
            return unit;
        }
        // Leaving the foreground removes the notification. The service then stops
        // itself.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
        return unit;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh instance and runs it at once with Unit.INSTANCE as input.
        return ((ServiceStopCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
