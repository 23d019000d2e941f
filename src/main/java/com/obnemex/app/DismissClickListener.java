package com.obnemex.app;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Closes the dialog on a click (the app picker's close button, kind 1).
 */
public final class DismissClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;
    public final int kind;

    public DismissClickListener(BottomSheetDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
