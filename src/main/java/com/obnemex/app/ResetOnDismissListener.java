package com.obnemex.app;

import android.content.DialogInterface;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.Job;

public final class ResetOnDismissListener implements DialogInterface.OnDismissListener {
    public final Job onDismissCallback;
    public final Ref.ObjectRef resetJob;

    public ResetOnDismissListener(Ref.ObjectRef resetJob, Job onDismissCallback) {
        this.resetJob = resetJob;
        this.onDismissCallback = onDismissCallback;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The reset holder is read at dismiss time, so a job stored after construction is still
        // reached. Each job is skipped when null.
        Ref.ObjectRef resetJobRef = this.resetJob;
        Intrinsics.checkNotNullParameter(resetJobRef, "$resetJob");
        Job job = (Job) resetJobRef.element;
        if (job != null) {
            job.cancel(null);
        }
        Job callbackJob = this.onDismissCallback;
        if (callbackJob != null) {
            callbackJob.cancel(null);
        }
    }
}
