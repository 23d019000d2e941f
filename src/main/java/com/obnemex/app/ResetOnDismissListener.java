package com.obnemex.app;

import android.content.DialogInterface;
import kotlin.jvm.internal.Intrinsics;

public final class ResetOnDismissListener implements DialogInterface.OnDismissListener {
    public final Y0.a0_2 onDismissCallback;
    public final R0.o_2 resetJob;

    public ResetOnDismissListener(R0.o_2 resetJob, Y0.q0_2 onDismissCallback) {
        this.resetJob = resetJob;
        this.onDismissCallback = onDismissCallback;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The reset holder is read at dismiss time, so a job stored after construction is still
        // reached. Each job is skipped when null.
        R0.o_2 resetJobRef = this.resetJob;
        Intrinsics.checkNotNullParameter(resetJobRef, "$resetJob");
        Y0.a0_2 job = (Y0.a0_2) resetJobRef.b;
        if (job != null) {
            job.a(null);
        }
        Y0.a0_2 callbackJob = this.onDismissCallback;
        if (callbackJob != null) {
            callbackJob.a(null);
        }
    }
}
