package com.obnemex.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

public final class ActivationUiUpdater extends J0.g implements Q0.p_2 {
    public Object state;
    public final R0.k_2 primaryRef;
    public final R0.o_2 objectRef;
    public final LinearLayout groupAfterActivation;
    public final TextView cancelBtn;
    public final TextView subLabel;
    public final ThemeTokens theme;
    public final TextView switchKeyBtn;
    public final LinearLayout manageSub;
    public final View topSpinner;
    public final View topSpinnerDivider;
    public final R0.k_2 secondaryRef;
    public final Y0.x_2 scope;

    public ActivationUiUpdater(R0.k_2 primaryRef, R0.o_2 objectRef, LinearLayout groupAfterActivation,
            TextView cancelBtn, TextView subLabel, ThemeTokens theme, TextView switchKeyBtn,
            LinearLayout manageSub, View topSpinner, View topSpinnerDivider, R0.k_2 secondaryRef,
            LifecycleCoroutineScopeImpl scope, H0.d continuation) {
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
    public final Object c(Object snapshot, Object continuation) {
        ActivationUiUpdater updater = (ActivationUiUpdater) g((VpnStateSnapshot) snapshot, (H0.d) continuation);
        D0.j_2 unit = D0.j_2.a;
        updater.k(unit);
        return unit;
    }

    @Override
    public final H0.d g(Object state, H0.d continuation) {
        View topSpinnerDivider = this.topSpinnerDivider;
        LifecycleCoroutineScopeImpl scope = (LifecycleCoroutineScopeImpl) this.scope;
        ActivationUiUpdater updater = new ActivationUiUpdater(primaryRef, objectRef, groupAfterActivation, cancelBtn,
                subLabel, theme, switchKeyBtn, manageSub, topSpinner, topSpinnerDivider, secondaryRef, scope,
                continuation);
        updater.state = state;
        return updater;
    }

    @Override
    public final Object k(Object result) {
        a.a_2.a0(result);
        VpnStateSnapshot state = (VpnStateSnapshot) this.state;
        LifecycleCoroutineScopeImpl scope = (LifecycleCoroutineScopeImpl) this.scope;
        VpnUiHelper.updateRecalibrateButton(primaryRef, objectRef, groupAfterActivation, cancelBtn, subLabel, theme,
                switchKeyBtn, manageSub, topSpinner, topSpinnerDivider, secondaryRef, scope, state);
        return D0.j_2.a;
    }
}
