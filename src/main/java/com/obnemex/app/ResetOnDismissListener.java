/*
 * When the dialog closes, this cancels up to two coroutine jobs. The first is whatever job the
 * shared holder contains at that moment, so a job stored there after construction is still
 * reached. The second is the job fixed at construction. A null in either place is skipped.
 */
package com.obnemex.app;

import android.content.DialogInterface;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.Job;

public final class ResetOnDismissListener implements DialogInterface.OnDismissListener {
    public final Job runningJob;
    public final Ref.ObjectRef jobHolder;

    public ResetOnDismissListener(Ref.ObjectRef jobHolder, Job runningJob) {
        this.jobHolder = jobHolder;
        this.runningJob = runningJob;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Ref.ObjectRef jobHolder = this.jobHolder;
        Intrinsics.checkNotNullParameter(jobHolder, "$resetJob");
        Job heldJob = (Job) jobHolder.element;
        if (heldJob != null) {
            heldJob.cancel(null);
        }
        Job runningJob = this.runningJob;
        if (runningJob != null) {
            runningJob.cancel(null);
        }
    }
}
