package com.google.android.material.checkbox;

import graphics.TintState;

public final class a_2 {
    /**
     * Starts null until assigned; b is fixed at construction.
     */
    public TintState a;
    public final c_2 b;

    public a_2(c_2 b) {
        this.b = b;
    }
}
