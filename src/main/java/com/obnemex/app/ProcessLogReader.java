/*
 * A coroutine body that runs its whole read loop in a single invokeSuspend call, blocking on
 * readLine between lines. create copies the process, tag and service into a fresh instance and
 * stores the scope it receives; invokeSuspend then reads that scope. The service's
 * logHandlerInFlight counter is raised before each launch check and lowered here only when the
 * launch is skipped.
 */
package com.obnemex.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

// Reads a process's output line by line, logs it and hands each line to the router.
public final class ProcessLogReader extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the value handed to create, and invokeSuspend reads it back as the coroutine scope.
     */
    public Object scope;
    public final Process process;
    public final String tag;
    public final ObneMexService service;

    public ProcessLogReader(Process process, String tag, ObneMexService service, Continuation continuation) {
        super(2, continuation);
        this.process = process;
        this.tag = tag;
        this.service = service;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        // The read loop runs to the end on the calling thread, and Unit is returned whatever
        // invokeSuspend gives back.
        ProcessLogReader processLogReader = (ProcessLogReader) create(obj, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        processLogReader.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        ProcessLogReader processLogReader = new ProcessLogReader(this.process, this.tag, this.service, continuation);
        processLogReader.scope = obj;
        return processLogReader;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failure carried in the resume value is rethrown before any reading starts.
        ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
            try {
                // Cancellation is only noticed between lines, because readLine blocks until a line
                // arrives or the stream ends.
                while (CoroutineScopeKt.isActive(coroutineScope)) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Probe request lines are skipped entirely
                    if (StringsKt.contains(line, "inbound/http[probe-", false) && StringsKt.contains(line, "read http request", false)) {
                        continue;
                    }
                    ProbeUtils.INSTANCE.appendLog(this.tag, line);
                    // router is read again for each line, so a router set or cleared on the
                    // service takes effect from the next line.
                    ChannelManager router = this.service.router;
                    // At most four lines are handled by the router at the same time
                    if (router != null && this.service.logHandlerInFlight.incrementAndGet() <= 4) {
                        BuildersKt.launch(this.service.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RouterLogTask(null, this.service, router, line));
                        continue;
                    }
                    if (router != null) {
                        this.service.logHandlerInFlight.decrementAndGet();
                    }
                }
            } catch (Throwable t) {
                // closeFinally closes the reader while keeping the original exception as the one
                // thrown.
                CloseableKt.closeFinally(reader, t);
                throw t;
            }
            CloseableKt.closeFinally(reader, null);
        } catch (CancellationException e) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of being
            // swallowed with other exceptions below.
            throw e;
        } catch (Exception e) {
            // Reading stops quietly when the process output fails
        }
        return Unit.INSTANCE;
    }
}
