package com.obnemex.app

import android.content.Context
import app.util.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import store.PrefStore

/**
 * The visual settings waiting for upload. VpnUiHelper.applyThemeSettings writes them to
 * filesDir/avpn/avpn_prefs_queue.json with "dirty": true; flush puts them to the servers' prefs
 * endpoint and marks the file clean once a server took them. Without account credentials nothing
 * is sent and the queue stays dirty for the next flush.
 */
object PrefsSyncQueue {
    private val httpClient = ApiClient()

    /** True when nothing is left to send. */
    suspend fun flush(context: Context): Boolean = withContext(Dispatchers.IO) {
        val file = File(File(context.filesDir, "avpn"), "avpn_prefs_queue.json")
        val queued = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@withContext true
        if (!queued.optBoolean("dirty")) return@withContext true
        val prefStore = PrefStore(context, 16)
        val headers = ActivationRepository.buildAuthHeaders(prefStore)
        if (headers.isEmpty()) return@withContext false
        val prefs = JSONObject()
        for (key in listOf("theme_mode", "accent_preset", "density_mode", "dial_style")) prefs.put(key, queued.opt(key))
        val body = JSONObject().put("prefs", prefs).put("updated_at", queued.optLong("updated_at") / 1000L).toString()
        val pushed = PrefsPushCoroutine(ActivationRepository.SERVER_URLS, prefStore, httpClient, headers, body, 3500, null).invokeSuspend(Unit) == true
        // A newer change queued while this one was on its way stays dirty.
        if (pushed && runCatching { JSONObject(file.readText()).optLong("updated_at") }.getOrNull() == queued.optLong("updated_at")) {
            file.writeText(queued.put("dirty", false).toString())
        }
        pushed
    }
}
