package com.obnemex.app

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale

/**
 * Download progress callback of the update sheet: shows percent, speed and the mirror's label in
 * the status text. Posted to the UI thread like ProgressPoster.
 */
class DownloadStatusPoster(
    private val activity: Activity,
    dialog: BottomSheetDialog,
    private val progressBar: ProgressBar,
    private val statusText: TextView,
) : (OtaProgress) -> Unit {
    override fun invoke(progress: OtaProgress) {
        activity.runOnUiThread {
            progressBar.progress = progress.percent
            statusText.text = "${progress.percent}% • ${String.format(Locale.US, "%.1f", progress.speedMBs)} МБ/с • ${progress.mirrorName}"
        }
    }
}
