package com.obnemex.app;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Both b flags are read when the dialog closes, not when this listener is built, so changes made
 * to them later still count.
 */
public final class ApplyOnDismissListener implements DialogInterface.OnDismissListener {
    public final R0.k_2 dirty;
    public final R0.k_2 appliedOnButton;
    public final Activity activity;

    public ApplyOnDismissListener(R0.k_2 dirty, R0.k_2 appliedOnButton, Activity activity) {
        this.dirty = dirty;
        this.appliedOnButton = appliedOnButton;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // Changes made but not applied with the button are applied when the dialog closes
        if (dirty.b && !appliedOnButton.b) {
            VpnUiHelper.applyPendingChanges(activity);
        }
    }
}
