package com.obnemex.app

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Shows why the update download failed and enables the two buttons again (DownloadClickListener
 * disabled them), so the user can retry or close the sheet.
 */
fun ErrorDisplayTask(activity: Activity, dialog: BottomSheetDialog, btnInstall: Button, btnCancel: Button, statusText: TextView, e: Exception) {
    statusText.text = e.message ?: e.javaClass.simpleName
    btnInstall.isEnabled = true
    btnCancel.isEnabled = true
}
