package com.obnemex.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

/**
 * Starts an APK download for the release and shows its progress in the dialog.
 */
public final class DownloadClickListener implements View.OnClickListener {
    public final Button downloadButton;
    public final Button dismissButton;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final R0.o_2 downloadJob;
    public final Y0.x_2 scope;
    public final Activity activity;
    public final ReleaseInfo release;
    public final boolean force;
    public final l0.g dlg;

    public DownloadClickListener(Button downloadButton, Button dismissButton, ProgressBar progressBar, TextView statusText, R0.o_2 downloadJob, LifecycleCoroutineScopeImpl scope, Activity activity, ReleaseInfo release, boolean force, l0.g dlg) {
        this.downloadButton = downloadButton;
        this.dismissButton = dismissButton;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.downloadJob = downloadJob;
        this.scope = scope;
        this.activity = activity;
        this.release = release;
        this.force = force;
        this.dlg = dlg;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Both buttons are disabled before the job starts, so further taps cannot start a second
        // download while this one runs.
        downloadButton.setEnabled(false);
        dismissButton.setEnabled(false);
        progressBar.setVisibility(0);
        statusText.setText("Скачиваем APK с ближайшего зеркала...");
        // Cancel a download that is still running before starting a new one
        Y0.a0_2 previousJob = (Y0.a0_2) downloadJob.b;
        if (previousJob != null) {
            previousJob.a(null);
        }
        // The new job is stored back into downloadJob.b so that the next click can cancel it.
        downloadJob.b = Y0.A_2.o(scope, null, null, new ApkDownloadCoroutine(activity, release, force, dlg, progressBar, statusText, downloadButton, dismissButton, null), 3);
    }
}
