package com.obnemex.app;

import android.content.DialogInterface;

import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.Job;

/**
 * Cancels the job held in the shared holder, if any, when the dialog closes (the activation
 * sheet's request, kind 0). The holder is read at dismiss time.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Ref.ObjectRef jobRef;

    public DialogDismissListener(int kind, Ref.ObjectRef jobRef) {
        this.kind = kind;
        this.jobRef = jobRef;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Job job = (Job) this.jobRef.element;
        if (job != null) {
            job.cancel(null);
        }
    }
}
