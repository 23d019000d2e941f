/*
 * Holds the state of a suspended ChannelManager.probeWithTimeout call between suspensions. On
 * resume, invokeSuspend records the result, sets the top bit of state and calls probeWithTimeout
 * again with this object, passing null, zero or false for the other parameters.
 */
package com.obnemex.app;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
    public TransportSpec spec;
    public AtomicReference config;
    public Object result;
    public int state;
    public final ChannelManager this$0;

    public RetryContinuation(ChannelManager router, Continuation continuation) {
        super(continuation);
        this.this$0 = router;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.probeWithTimeout(null, 0.0d, 0, 0, 0L, false, null, this);
    }
}
