/*
 * One-argument coroutine body that asks ObneMexService to run its self-heal action. It starts the
 * service with an intent whose action is ACTION_SELF_HEAL_FIX, using the binder's host activity as
 * context. invoke creates a new instance on the given continuation, runs the body straight away
 * and returns Unit.
 */
package com.obnemex.app;

import android.content.Intent;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

public final class SelfHealStarter extends SuspendLambda implements Function1<Object, Object> {
    public final MainScreenBinder binder;

    public SelfHealStarter(MainScreenBinder binder, Continuation continuation) {
        super(1, continuation);
        this.binder = binder;
    }

    @Override
    public final Object invoke(Object continuation) {
        SelfHealStarter selfHealStarter = new SelfHealStarter(this.binder, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        selfHealStarter.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        binder.hostActivity.startService(new Intent(binder.hostActivity, ObneMexService.class).setAction(ObneMexService.ACTION_SELF_HEAL_FIX));
        return Unit.INSTANCE;
    }
}
