package com.obnemex.app

import android.app.Activity
import android.widget.ProgressBar
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Download percent callback of the update sheet. The download runs on IO, so the value is posted
 * to the UI thread.
 */
class ProgressPoster(
    private val activity: Activity,
    dialog: BottomSheetDialog,
    private val progressBar: ProgressBar,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        activity.runOnUiThread {
            progressBar.isIndeterminate = false
            progressBar.progress = percent
        }
    }
}
