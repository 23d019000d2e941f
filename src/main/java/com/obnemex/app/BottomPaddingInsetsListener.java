package com.obnemex.app;

import android.view.View;

public final class BottomPaddingInsetsListener implements I.t_2 {
    public final int extraPadding;

    public BottomPaddingInsetsListener(int extraPadding) {
        this.extraPadding = extraPadding;
    }

    @Override
    public final I.x0_2 q(View v, I.x0_2 insets) {
        R0.h.e(v, "v");
        I.v0 impl = insets.a;
        A.c_2 barInsets = impl.f(7);
        R0.h.d(barInsets, "getInsets(...)");
        A.c_2 tappableInsets = impl.f(64);
        R0.h.d(tappableInsets, "getInsets(...)");
        int bottom = Math.max(barInsets.d, tappableInsets.d);
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom + this.extraPadding);
        return insets;
    }
}
