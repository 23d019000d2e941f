/*
 * Holds the state of a suspended ChannelManager.probeRoute call, keeping its values between
 * suspensions. On resume, invokeSuspend records the result, sets the top bit of state and calls
 * probeRoute again with this object, passing null, zero and false for the other parameters.
 */
package com.obnemex.app;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class PollContinuation extends ContinuationImpl {
    public ChannelManager controller;
    public TransportSpec spec;
    public ProbeResult probe;
    public Ref.IntRef lastStep;
    public Ref.IntRef stepCount;
    public boolean nextStep;
    public Object result;
    public int state;
    public final ChannelManager this$0;

    public PollContinuation(ChannelManager router, Continuation continuation) {
        super(continuation);
        this.this$0 = router;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.probeRoute(null, 0.0d, 0, 0, 0L, false, this);
    }
}
