package com.google.android.material.checkbox;

import android.graphics.drawable.Animatable2;

public final class a_2 {
    /**
     * Starts null until assigned; b is fixed at construction.
     */
    public Animatable2.AnimationCallback a;
    public final MaterialCheckBox b;

    public a_2(MaterialCheckBox b) {
        this.b = b;
    }
}
