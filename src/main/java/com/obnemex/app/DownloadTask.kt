/*
 * Downloads a release APK on the IO dispatcher, then starts installation on the main thread,
 * showing any failure in the same bottom sheet. The downloader gets two posters bound to the
 * dialog and progress bar for progress and status updates, while force and a trailing null are
 * passed through unchanged.
 */
package com.obnemex.app

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DownloadTask(
    activity: Activity,
    release: ReleaseInfo,
    force: Boolean,
    dialog: BottomSheetDialog,
    progressBar: ProgressBar,
    statusText: TextView,
    btnInstall: Button,
    btnCancel: Button
) {
    try {
        val app = activity.applicationContext
        val apk: File = withContext(Dispatchers.IO) {
            (ApkDownloader(app, release, ProgressPoster(activity, dialog, progressBar), DownloadStatusPoster(activity, dialog, progressBar, statusText), force, null) as suspend CoroutineScope.() -> File).invoke(this)
        }
        withContext(Dispatchers.Main) {
            ApkInstallTask(activity, statusText, apk, dialog)
        }
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so a cancelled download ends the coroutine instead of
        // appearing as an error.
        throw e
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            ErrorDisplayTask(activity, dialog, btnInstall, btnCancel, statusText, e)
        }
    }
}
