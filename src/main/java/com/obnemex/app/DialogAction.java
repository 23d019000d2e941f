package com.obnemex.app;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The kind value decides whether the dialog closes before or after the action runs.
 */
public final class DialogAction implements Function0 {
    public final int kind;
    public final Function0 onAction;
    public final BottomSheetDialog dialog;

    public DialogAction(Function0 onAction, BottomSheetDialog dialog, int kind) {
        this.kind = kind;
        this.onAction = onAction;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Open license: close the dialog first
                this.dialog.dismiss();
                this.onAction.invoke();
                return Unit.INSTANCE;
            case 1:
                // Check for an update: close the dialog first
                this.dialog.dismiss();
                this.onAction.invoke();
                return Unit.INSTANCE;
            case 2:
                // Force a probe, then close the dialog
                this.onAction.invoke();
                this.dialog.dismiss();
                return Unit.INSTANCE;
            // Any kind other than 0, 1 or 2 takes this path.
            default:
                // Self-heal, then close the dialog
                this.onAction.invoke();
                this.dialog.dismiss();
                return Unit.INSTANCE;
        }
    }
}
