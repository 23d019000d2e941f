package com.obnemex.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class ActivationUiUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object state;
    public final Ref.BooleanRef primaryRef;
    public final Ref.ObjectRef objectRef;
    public final LinearLayout groupAfterActivation;
    public final TextView cancelBtn;
    public final TextView subLabel;
    public final ThemeTokens theme;
    public final TextView switchKeyBtn;
    public final LinearLayout manageSub;
    public final View topSpinner;
    public final View topSpinnerDivider;
    public final Ref.BooleanRef secondaryRef;
    public final CoroutineScope scope;

    public ActivationUiUpdater(Ref.BooleanRef primaryRef, Ref.ObjectRef objectRef, LinearLayout groupAfterActivation,
            TextView cancelBtn, TextView subLabel, ThemeTokens theme, TextView switchKeyBtn,
            LinearLayout manageSub, View topSpinner, View topSpinnerDivider, Ref.BooleanRef secondaryRef,
            LifecycleCoroutineScopeImpl scope, Continuation continuation) {
        super(2, continuation);
        this.primaryRef = primaryRef;
        this.objectRef = objectRef;
        this.groupAfterActivation = groupAfterActivation;
        this.cancelBtn = cancelBtn;
        this.subLabel = subLabel;
        this.theme = theme;
        this.switchKeyBtn = switchKeyBtn;
        this.manageSub = manageSub;
        this.topSpinner = topSpinner;
        this.topSpinnerDivider = topSpinnerDivider;
        this.secondaryRef = secondaryRef;
        this.scope = scope;
    }

    @Override
    public final Object invoke(Object snapshot, Object continuation) {
        ActivationUiUpdater updater = (ActivationUiUpdater) create((VpnStateSnapshot) snapshot, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        updater.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object state, Continuation<?> continuation) {
        View topSpinnerDivider = this.topSpinnerDivider;
        LifecycleCoroutineScopeImpl scope = (LifecycleCoroutineScopeImpl) this.scope;
        ActivationUiUpdater updater = new ActivationUiUpdater(primaryRef, objectRef, groupAfterActivation, cancelBtn,
                subLabel, theme, switchKeyBtn, manageSub, topSpinner, topSpinnerDivider, secondaryRef, scope,
                continuation);
        updater.state = state;
        return updater;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        VpnStateSnapshot state = (VpnStateSnapshot) this.state;
        LifecycleCoroutineScopeImpl scope = (LifecycleCoroutineScopeImpl) this.scope;
        VpnUiHelper.updateRecalibrateButton(primaryRef, objectRef, groupAfterActivation, cancelBtn, subLabel, theme,
                switchKeyBtn, manageSub, topSpinner, topSpinnerDivider, secondaryRef, scope, state);
        return Unit.INSTANCE;
    }
}
