package com.obnemex.app;

/**
 * The kind value decides whether the dialog closes before or after the action runs.
 */
public final class DialogAction implements Q0.a_2 {
    public final int kind;
    public final Q0.a_2 onAction;
    public final l0.g dialog;

    /**
     * The two constructors differ only in parameter order. Both set the same three fields.
     */
    public DialogAction(Q0.a_2 onAction, l0.g dialog, int kind) {
        this.kind = kind;
        this.onAction = onAction;
        this.dialog = dialog;
    }

    public DialogAction(l0.g dialog, Q0.a_2 onAction, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.onAction = onAction;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                // Open license: close the dialog first
                this.dialog.dismiss();
                this.onAction.a();
                return D0.j_2.a;
            case 1:
                // Check for an update: close the dialog first
                this.dialog.dismiss();
                this.onAction.a();
                return D0.j_2.a;
            case 2:
                // Force a probe, then close the dialog
                this.onAction.a();
                this.dialog.dismiss();
                return D0.j_2.a;
            // Any kind other than 0, 1 or 2 takes this path.
            default:
                // Self-heal, then close the dialog
                this.onAction.a();
                this.dialog.dismiss();
                return D0.j_2.a;
        }
    }
}
