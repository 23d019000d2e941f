package com.obnemex.app

import android.os.Build
import android.widget.TextView
import androidx.activity.m_2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deviceRegistrationTask(trustedClient: A.g, serverUrl: String, serverToken: String, ctx: m_2, txtTitle: TextView, txtLogs: TextView, prefs: l0.g, vpnViewModel: ServiceActionRunnable) {
    // Null parts become empty and are dropped, so a missing model leaves only the manufacturer.
    val joinedName = listOf(Build.MANUFACTURER, Build.MODEL).map { (it ?: "").trim() }.filter { it.length > 0 }.joinToString(" ")
    // Falls back to "Android" and is capped at 128 characters.
    val deviceName = (if (joinedName.isBlank()) "Android" else joinedName).take(128)
    val activation = ActivationRepository.instance.dispatchRequest(trustedClient, serverUrl, serverToken, deviceName, ActivationRepository.serverUrls, 5000, ActivationRepository.backupClient, System.currentTimeMillis())
    if (activation.ok && activation.status == "active") {
        try {
            ActivationRepository.instance.persistFromHeaders(ctx.getApplicationContext())
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below does not swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            // A failure to persist does not stop the result from being shown.
        }
    }
    // Runs on the main thread whether or not activation succeeded or was saved.
    withContext(Dispatchers.Main, ActivationResultUpdater(ctx, txtTitle, activation, txtLogs, prefs, vpnViewModel))
}
