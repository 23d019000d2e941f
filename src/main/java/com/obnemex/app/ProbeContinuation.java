/*
 * Keeps the state of a suspended ChannelProbeJob.runProbe call so that the call can be resumed.
 * The typed fields hold values saved across the suspension, result holds the value it resumes with
 * and label holds the resume state.
 */
package com.obnemex.app;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Semaphore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ProbeContinuation extends ContinuationImpl {
    public AtomicInteger L$0;
    public AtomicInteger L$1;
    public String L$2;
    public TransportSpec L$3;
    public AtomicBoolean L$4;
    public NetworkEnvInfo L$5;
    public Object L$6;
    public Object L$7;
    public Semaphore L$8;
    public long J$0;
    public long J$1;
    public double D$0;
    public int I$0;
    public int I$1;
    public Object result;
    public int label;

    public ProbeContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sign bit marks this as a resumption of the suspended call
        this.label |= Integer.MIN_VALUE;
        // Resumption goes back through runProbe itself, passing this object as the last argument.
        return ChannelProbeJob.runProbe(0.0, 0, 0, 0L, 0L, null, null, null, null, null, null, null, null, null, this);
    }
}
