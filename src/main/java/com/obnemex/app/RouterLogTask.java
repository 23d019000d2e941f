/*
 * Runs the core log line it was built with through CoreLogLineHandler as a two-argument suspending
 * lambda. create copies the captured service, router and line into a fresh instance, invoke starts
 * that copy, and invokeSuspend calls the handler once.
 */
package com.obnemex.app;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * The coroutine ProcessLogReader launches for one core log line: runs CoreLogLineHandler, which hands the line
 * to the router and releases the in-flight slot when done.
 */
public final class RouterLogTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ObneMexService service;
    public final ChannelManager router;
    public final String line;
    /**
     * Resume state: 0 before the handler runs, 1 after, so a resumption after a suspension returns
     * Unit without running the handler again.
     */
    private int label;

    public RouterLogTask(Continuation continuation, ObneMexService service, ChannelManager router, String line) {
        super(2, continuation);
        this.service = service;
        this.router = router;
        this.line = line;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RouterLogTask(continuation, this.service, this.router, this.line);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each call goes through create, so every run starts at label 0.
        return ((RouterLogTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows an exception the suspended handler resumed with.
        ResultKt.throwOnFailure(result);
        if (this.label == 0) {
            this.label = 1;
            Object done = new CoreLogLineHandler(this.service, this.router, this.line).run(this);
            // A suspended handler passes COROUTINE_SUSPENDED up; the later resumption re-enters
            // here with label 1.
            if (done == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return done;
            }
        }
        return Unit.INSTANCE;
    }
}
