package com.obnemex.app

import android.content.Context
import android.content.Intent
import java.util.Locale

/**
 * The apps that show in the launcher, one row per package, without this app itself, ordered by
 * label (case-insensitive, as TieBreakComparator orders them). Blocking: the picker calls it on the
 * IO dispatcher.
 */
fun loadLaunchableApps(context: Context): List<AppRow> {
    val pm = context.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm.queryIntentActivities(launcher, 0)
        .filter { it.activityInfo.packageName != context.packageName }
        .distinctBy { it.activityInfo.packageName }
        .map { AppRow(it.loadLabel(pm).toString(), it.activityInfo.packageName, it.loadIcon(pm)) }
        .sortedBy { it.label.lowercase(Locale.ROOT) }
}
