/*
 * Carries the state of a suspended ActivationRepository.syncFromServer call. L$0 to L$2 keep
 * values saved across the suspension, while result and label record the resume value and state.
 */
package com.obnemex.app;

import android.content.Context;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import store.PrefStore;

public final class ServiceContinuation extends ContinuationImpl {
    public ActivationRepository L$0;
    public Context L$1;
    public PrefStore L$2;
    public Object result;
    public int label;
    public final ActivationRepository repository;

    public ServiceContinuation(ActivationRepository repository, Continuation continuation) {
        super(continuation);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sign bit marks this as a resumption of the suspended call
        this.label |= Integer.MIN_VALUE;
        // Resumes by calling syncFromServer again on the same repository, with this object as the
        // continuation.
        return this.repository.syncFromServer(null, this);
    }
}
