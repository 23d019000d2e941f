/*
 * Builds a device name from the build manufacturer and model, activates the key through
 * ActivationRepository, syncs from the server only on an active result, then hands the outcome to
 * ActivationResultUpdater on the main thread.
 */
package com.obnemex.app

import android.os.Build
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import store.PrefStore

internal suspend fun deviceRegistrationTask(trustedClient: PrefStore, serverUrl: String, serverToken: String, ctx: ComponentActivity, txtTitle: TextView, txtLogs: TextView, prefs: BottomSheetDialog, vpnViewModel: ServiceActionRunnable) {
    val joinedName = listOf(Build.MANUFACTURER, Build.MODEL).map { (it ?: "").trim() }.filter { it.length > 0 }.joinToString(" ")
    // A blank name becomes "Android", and any name is cut to 128 characters, so "Acme X1" passes
    // unchanged.
    val deviceName = (if (joinedName.isBlank()) "Android" else joinedName).take(128)
    val activation = ActivationRepository.activateKey(trustedClient, serverUrl, serverToken, deviceName, ActivationRepository.SERVER_URLS, 5000, ActivationRepository.backupClient, System.currentTimeMillis())
    if (activation.ok && activation.status == "active") {
        try {
            ActivationRepository.syncFromServer(ctx.getApplicationContext())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being swallowed by the
            // general catch.
            throw e
        } catch (e: Exception) {
            // A failure to persist does not stop the result from being shown.
        }
    }
    // Reached for failed as well as active results.
    withContext(Dispatchers.Main, ActivationResultUpdater(ctx, txtTitle, activation, txtLogs, prefs, vpnViewModel, null) as suspend CoroutineScope.() -> Any?)
}
