/*
 * Starts an APK download from an update bottom sheet. A click disables both buttons, shows the
 * progress bar and a status line, and cancels any previous download job held in the shared
 * reference. It then launches DownloadTask in the given scope with the release, the force flag,
 * the dialog and the same views, and keeps the new job in that reference.
 */
package com.obnemex.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class DownloadClickListener implements View.OnClickListener {
    public final Button downloadButton;
    public final Button dismissButton;
    public final ProgressBar progressBar;
    public final TextView statusText;
    /**
     * Mutable holder for the current download job, shared so that any holder can cancel it; each
     * click replaces its content.
     */
    public final Ref.ObjectRef downloadJob;
    public final CoroutineScope scope;
    public final Activity activity;
    public final ReleaseInfo release;
    public final boolean force;
    public final BottomSheetDialog dialog;

    public DownloadClickListener(Button downloadButton, Button dismissButton, ProgressBar progressBar, TextView statusText, Ref.ObjectRef downloadJob, CoroutineScope scope, Activity activity, ReleaseInfo release, boolean force, BottomSheetDialog dialog) {
        this.downloadButton = downloadButton;
        this.dismissButton = dismissButton;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.downloadJob = downloadJob;
        this.scope = scope;
        this.activity = activity;
        this.release = release;
        this.force = force;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Both buttons are locked before anything starts, so they cannot close the sheet or
        // request another download while this one begins.
        downloadButton.setEnabled(false);
        dismissButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // The status line says, in Russian, that the APK is being downloaded from the nearest
        // mirror.
        statusText.setText("Скачиваем APK с ближайшего зеркала...");
        // Cancel a download that is still running before starting a new one
        Job previousJob = (Job) downloadJob.element;
        if (previousJob != null) {
            previousJob.cancel(null);
        }
        // The new job is stored back into downloadJob.element so that the next click can cancel it.
        downloadJob.element = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, continuation) -> DownloadTaskKt.DownloadTask(activity, release, force, dialog, progressBar, statusText, downloadButton, dismissButton, continuation));
    }
}
