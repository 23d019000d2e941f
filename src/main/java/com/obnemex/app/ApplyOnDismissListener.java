/*
 * Applies pending routing changes when a dialog closes, but only if the dirty flag is set and the
 * apply button has not already applied them, so a change the button applied is not applied again
 * here.
 */
package com.obnemex.app;

import android.app.Activity;
import android.content.DialogInterface;

import kotlin.jvm.internal.Ref;

public final class ApplyOnDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Both flags are mutable holders shared by reference, and their values are read at dismissal
     * time, not at construction.
     */
    public final Ref.BooleanRef dirty;
    public final Ref.BooleanRef appliedOnButton;
    public final Activity activity;

    public ApplyOnDismissListener(Ref.BooleanRef dirty, Ref.BooleanRef appliedOnButton, Activity activity) {
        this.dirty = dirty;
        this.appliedOnButton = appliedOnButton;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // Changes made but not applied with the button are applied when the dialog closes
        if (dirty.element && !appliedOnButton.element) {
            VpnUiHelper.applyRoutingIfActive(activity);
        }
    }
}
