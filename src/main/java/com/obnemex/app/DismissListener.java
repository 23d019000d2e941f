package com.obnemex.app;

import android.content.DialogInterface;

import kotlinx.coroutines.Job;

/**
 * Cancels the dialog's background job when the dialog closes (the app picker's list load, kind 2).
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Job job;

    public DismissListener(int kind, Job job) {
        this.kind = kind;
        this.job = job;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.job.cancel(null);
    }
}
