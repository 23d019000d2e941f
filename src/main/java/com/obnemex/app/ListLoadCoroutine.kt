/*
 * Loads the launchable apps on Dispatchers.IO, then, back in the caller's context, stores them in
 * the shared reference, hides the progress bar and renders the list filtered by the current search
 * text.
 */
package com.obnemex.app

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the app list in the background and shows it if the dialog is still open.
 */
suspend fun loadList(
    dialog: Dialog,
    activity: Activity,
    loadedApps: Ref.ObjectRef<List<AppRow>>,
    progressBar: ProgressBar,
    searchInput: EditText,
    listLayout: LinearLayout,
    selectedItems: MutableSet<String>,
) {
    val apps = withContext(Dispatchers.IO) {
        loadLaunchableApps(activity)
    }
    // All UI updates are skipped if the dialog closed or the activity began finishing while the
    // load ran.
    if (!dialog.isShowing || activity.isFinishing || activity.isDestroyed) return
    loadedApps.element = apps
    progressBar.visibility = View.GONE
    // A null search text becomes an empty filter.
    VpnUiHelper.filterAppList(listLayout, loadedApps, activity, selectedItems, searchInput.text?.toString().orEmpty())
}
