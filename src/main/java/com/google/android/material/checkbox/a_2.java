package com.google.android.material.checkbox;

import android.graphics.drawable.Animatable2;

public final class a_2 {
    /**
     * Starts null until assigned; checkBox is fixed at construction.
     */
    public Animatable2.AnimationCallback animationCallback;
    public final MaterialCheckBox checkBox;

    public a_2(MaterialCheckBox checkBox) {
        this.checkBox = checkBox;
    }
}
