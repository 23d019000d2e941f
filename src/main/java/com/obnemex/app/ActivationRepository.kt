/*
 * Checks and stores license-key activation and syncs user routing settings with a list of backend
 * servers. Every network call walks the server URLs in order and stops at the first usable reply;
 * activation calls go through queryServers, which parses the reply into an ActivationResult.
 * Activation state lives in PrefStore keys such as activation_key, activation_status,
 * activation_expires_at, activation_is_forever and activation_last_check_ms: activateKey and
 * verifyActivation write them, and isActivationValid reads them without touching the network.
 * Settings sync compares the server's updated_at with the local prefs_updated_at_sec stamp, which
 * pushSettings sets, to decide whether to upload or apply.
 */
package com.obnemex.app

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import app.util.ActivationResult
import app.util.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import store.PrefStore
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.vpn.util.VpnUtils

object ActivationRepository {
    /**
     * Tried strictly in list order by every network method here, so earlier entries are always
     * contacted first.
     */
    val SERVER_URLS = listOf("https://node1.example:8443", "https://node2.example", "https://node3.example",
        "https://node4.example")
    /**
     * Presence of any of these keys, or one starting with last_winner_net_, marks an install as
     * legacy in isLegacyUser.
     */
    private val legacyPrefKeys = setOf("device_id", "last_winner_wifi", "last_winner_mobile",
        "was_connected", "routing_mode", "ru_host", "excluded_pkgs")
    /**
     * Used by refreshActivation for background checks; httpClient below is used only for the
     * settings endpoints.
     */
    val backupClient = ApiClient()
    private val httpClient = ApiClient()
    private val whitespacePattern = Regex("\\s+")
    /**
     * Accepts "AVPN-" and three groups of four uppercase letters or digits; callers normalize
     * before matching, so lowercase input still passes.
     */
    private val keyPattern = Regex("^AVPN-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$")

    /**
     * Strips all whitespace and uppercases, so " avpn-ab12 -cd34-ef56-gh78" becomes
     * "AVPN-AB12-CD34-EF56-GH78"; null becomes an empty string.
     */
    @JvmStatic
    fun normalizeKey(key: String?): String {
        return (key ?: "").replace(whitespacePattern, "").uppercase()
    }

    /**
     * Returns the first server reply that is a single JSON object with ok or status; anything else
     * records lastError and moves on, so only the last failure's text reaches the caller.
     */
    @JvmStatic
    fun queryServers(
        path: String,
        body: Map<String, Any?>,
        serverUrls: List<String>,
        connectTimeoutMs: Int,
        client: ApiClient
    ): ActivationResult {
        val builder = StringBuilder()
        VpnUtils.appendJsonValue(builder, body)
        val payload = builder.toString()
        var lastError = ""
        for (baseUrl in serverUrls) {
            // Trailing slashes are dropped so path can start with "/" without doubling it; blank
            // entries are skipped.
            val base = baseUrl.trim().trimEnd('/')
            if (base.isEmpty()) continue
            val url = base + path
            // URLs containing node5.example get the connect timeout capped at 3000 ms; all others
            // use the caller's value.
            val properTimeout = if (url.contains("node5.example")) {
                minOf(connectTimeoutMs, 3000)
            } else {
                connectTimeoutMs
            }
            val response = try {
                client.postJson(url, properTimeout, payload)
            } catch (e: Exception) {
                lastError = e.message ?: e.javaClass.simpleName
                continue
            }
            // A 4xx reply with a parsable body counts as an answer and is returned with networkOk
            // = true; 5xx or a blank body falls through to the next server.
            if (response.statusCode < 500 && response.body.isNotBlank()) {
                // Strict parse: a single JSON object with nothing but whitespace after it
                val json = try {
                    val parser = JsonParser(1, response.body)
                    parser.skipWhitespace()
                    val parsed = parser.parseObject()
                    parser.skipWhitespace()
                    if (parser.position < response.body.length) {
                        throw IllegalArgumentException("Unexpected trailing characters in JSON at index " + parser.position)
                    }
                    parsed
                } catch (e: Exception) {
                    lastError = e.message ?: "Invalid JSON"
                    continue
                }
                if (!json.containsKey("ok") && !json.containsKey("status")) {
                    lastError = "Invalid response schema"
                    continue
                }
                val ok = json["ok"] as? Boolean ?: false
                // A missing status is inferred from ok, so {"ok":true} yields "active" and
                // {"ok":false} yields "invalid".
                val rawStatus = json["status"]?.toString() ?: if (ok) "active" else "invalid"
                return ActivationResult(
                    networkOk = true,
                    ok = ok,
                    status = rawStatus.trim().lowercase(),
                    expiresAt = (json["expires_at"] as? Number)?.toLong() ?: 0L,
                    isForever = json["is_forever"] as? Boolean ?: false,
                    devicesUsed = (json["devices_used"] as? Number)?.toInt() ?: 0,
                    maxDevices = (json["max_devices"] as? Number)?.toInt() ?: 3,
                    subUrl = json["sub_url"]?.toString() ?: "",
                    botUrl = json["bot_url"]?.toString().orEmpty().ifBlank { "https://t.me/example_helpdesk" },
                    message = json["message"]?.toString() ?: "",
                    serverUrl = base
                )
            }
            // Reached only for 5xx or blank bodies; exceptions and bad JSON skip this via
            // continue.
            lastError = "HTTP ${response.statusCode}"
        }
        // Reached when no server gave a usable reply, including an empty server list, in which
        // case lastError stays blank and the fixed message is used.
        return ActivationResult(
            networkOk = false,
            ok = false,
            status = "network_error",
            botUrl = "https://t.me/example_helpdesk",
            message = if (lastError.isBlank()) "Сервер активации временно недоступен" else lastError
        )
    }

    /**
     * The key header is sent only when the stored key matches the pattern; the bearer token is the
     * path segment after "/sub/u/".
     */
    fun buildAuthHeaders(localPrefs: PrefStore): LinkedHashMap<String, String> {
        val activationKey = normalizeKey(localPrefs.getString("activation_key"))
        // For ".../sub/u/abc123/x?y=1" this yields "abc123"; with no "/sub/u/" in the URL,
        // substringAfter returns "" and no Authorization header is added.
        val subUrl = localPrefs.getString("activation_sub_url").trim()
            .substringAfter("/sub/u/", "").substringBefore("/").substringBefore("?").trim()

        val headers = LinkedHashMap<String, String>()
        if (activationKey.matches(keyPattern)) {
            headers["X-AVPN-Key"] = activationKey
        }
        if (subUrl.isNotBlank()) {
            headers["Authorization"] = "Bearer $subUrl"
        }
        return headers
    }

    /**
     * Computes the legacy flag once and caches it, so later calls return the stored legacy_free
     * value without rescanning.
     */
    fun isLegacyUser(prefs: PrefStore): Boolean {
        val sharedPrefs = prefs.sharedPrefs
        return if (sharedPrefs.contains("activation_checked") && prefs.getBoolean("activation_checked")) {
            prefs.getBoolean("legacy_free")
        } else {
            // The scan runs over all stored keys before the two flags are written, so it does not
            // see them.
            val legacy = sharedPrefs.all.keys.toSet().any { k ->
                k in legacyPrefKeys || k.startsWith("last_winner_net_")
            }
            prefs.putBoolean("legacy_free", legacy)
            prefs.putBoolean("activation_checked", true)
            legacy
        }
    }

    /**
     * Offline check: each step can only reject or accept, and the order matters, with the legacy
     * flag winning over everything else.
     */
    fun isActivationValid(prefs: PrefStore, nowSec: Long): Boolean {
        if (prefs.getBoolean("legacy_free")) return true
        val key = normalizeKey(prefs.getString("activation_key"))
        if (key.isBlank() || !key.matches(keyPattern)) return false
        if (prefs.getString("activation_status").trim().lowercase() != "active") return false
        if (prefs.getBoolean("activation_is_forever")) return true
        val expiresAt = prefs.getLong("activation_expires_at")
        // An expiry at or above this threshold is treated like a forever license.
        if (expiresAt >= 4_102_444_800L) return true
        if (expiresAt <= nowSec) return false

        // A dated license also needs a successful check recorded within the offline window; a zero
        // or missing timestamp fails.
        val lastCheckMs = prefs.getLong("activation_last_check_ms")
        if (lastCheckMs <= 0L) return false
        // Valid ages run from 0 through 259200 seconds; a last check dated in the future gives a
        // negative age and fails.
        val offlineAge = nowSec - (lastCheckMs / 1000L)
        return offlineAge in 0L until 259_201L
    }

    @JvmStatic
    fun isActivatedNow(context: Context): Boolean {
        val nowSec = System.currentTimeMillis() / 1000L
        return isActivationValid(PrefStore(context, 16), nowSec)
    }

    /**
     * Online result wins; when no server answers, the cached status is honoured only if it is
     * active, unexpired and checked within offlineGraceSec.
     */
    suspend fun verifyActivation(
        localPrefs: PrefStore,
        serverUrls: List<String>,
        connectTimeoutMs: Int,
        client: ApiClient,
        nowMs: Long,
        offlineGraceSec: Long
    ): ActivationResult {
        if (localPrefs.getBoolean("legacy_free")) {
            return ActivationResult(true, true, "legacy_free", isForever = true, message = "Legacy Free")
        }
        val key = normalizeKey(localPrefs.getString("activation_key"))
        val deviceId = localPrefs.getString("device_id").trim()
        // No network call is made without a well-formed key and a device id.
        if (!key.matches(keyPattern) || deviceId.isEmpty()) {
            return ActivationResult(true, false, "invalid", message = "Ключ не активирован")
        }

        val body = mapOf("key" to key, "device_id" to deviceId)
        val res = withContext(Dispatchers.IO) {
            queryServers("/api/v1/activation/check", body, serverUrls, connectTimeoutMs, client)
        }
        // Any server answer overwrites the cached status and timestamp, including refusals, so a
        // revoked key stops validating offline.
        if (res.networkOk) {
            val isActive = res.ok && res.status == "active"
            if (isActive) {
                localPrefs.putString("activation_status", "active")
                localPrefs.putLong("activation_expires_at", res.expiresAt)
                localPrefs.putBoolean("activation_is_forever", res.isForever)
                localPrefs.putLong("activation_last_check_ms", nowMs)
                if (res.subUrl.isNotBlank()) {
                    localPrefs.putString("activation_sub_url", res.subUrl)
                }
            } else {
                localPrefs.putString("activation_status", res.status)
                localPrefs.putLong("activation_expires_at", res.expiresAt)
                localPrefs.putBoolean("activation_is_forever", res.isForever)
                localPrefs.putLong("activation_last_check_ms", nowMs)
            }
            // Published from the stored value, so listeners see the same expiry that
            // isActivationValid will read.
            AppStateHolder.updateState(ExpiryUpdate(localPrefs.getLong("activation_expires_at")))
            return res
        }

        val nowSec = nowMs / 1000L
        val lastCheckMs = localPrefs.getLong("activation_last_check_ms")
        val cachedStatus = localPrefs.getString("activation_status").trim().lowercase()
        val isForever = localPrefs.getBoolean("activation_is_forever")
        val cachedExpiresAt = localPrefs.getLong("activation_expires_at")
        // Uses the same non-expiring threshold as isActivationValid.
        val notExpired = isForever || cachedExpiresAt >= 4_102_444_800L || cachedExpiresAt > nowSec
        // With offlineGraceSec 259200 the last check must be from 0 to 259,200,000 ms ago, both
        // ends inclusive.
        val freshCache = lastCheckMs > 0 && (nowMs - lastCheckMs) in 0L..(offlineGraceSec * 1000L)
        if (cachedStatus == "active" && notExpired && freshCache) {
            return ActivationResult(
                networkOk = false,
                ok = true,
                status = "active",
                expiresAt = cachedExpiresAt,
                isForever = isForever,
                subUrl = localPrefs.getString("activation_sub_url"),
                message = "Офлайн-кэш действителен"
            )
        }
        // Any cache that fails the check but is not expired, including a non-active status or a
        // stale timestamp, is rewritten as offline_grace_expired.
        val finalStatus = if (!notExpired) "expired" else "offline_grace_expired"
        localPrefs.putString("activation_status", finalStatus)
        return ActivationResult(
            networkOk = false,
            ok = false,
            status = finalStatus,
            expiresAt = cachedExpiresAt,
            isForever = isForever,
            message = if (finalStatus == "expired") "Срок подписки истёк" else "Требуется проверка ключа онлайн"
        )
    }

    /**
     * Returns null without a network call for legacy users, when no key is stored, or when the
     * last check was under 21,600,000 ms ago.
     */
    suspend fun refreshActivation(context: Context): ActivationResult? {
        val localPrefs = PrefStore(context, 16)
        val now = System.currentTimeMillis()
        if (!localPrefs.getBoolean("legacy_free") && normalizeKey(localPrefs.getString("activation_key")).isNotBlank()) {
            val last = localPrefs.getLong("activation_last_check_ms")
            if (last > 0 && (now - last) in 0L until 21_600_000L) return null
            return verifyActivation(localPrefs, serverUrls = SERVER_URLS, connectTimeoutMs = 4500, nowMs = now, offlineGraceSec = 259_200L, client = backupClient)
        }
        return null
    }

    /**
     * Validates the typed key, puts the button and status text into a busy state, and starts
     * registration on the UI scope.
     */
    @JvmStatic
    fun onActivationKeyEntered(
        etKey: EditText,
        tvStatus: TextView,
        activity: ComponentActivity,
        btnVerify: TextView,
        holder: Ref.ObjectRef<Job?>,
        uiScope: LifecycleCoroutineScope,
        activationPrefs: PrefStore,
        botUrl: String,
        dialog: BottomSheetDialog,
        mainAction: ServiceActionRunnable
    ) {
        val rawKey = etKey.text?.toString()
        val normalized = normalizeKey(rawKey)
        // Format errors are shown inline and no coroutine is started.
        if (!normalizeKey(normalized).matches(keyPattern)) {
            tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.error_color))
            tvStatus.text = "Введите корректный ключ формата AVPN-XXXX-XXXX-XXXX"
            tvStatus.visibility = View.VISIBLE
            return
        }
        btnVerify.isEnabled = false
        btnVerify.alpha = 0.6f
        btnVerify.text = "ПРОВЕРКА..."
        tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.accent_color))
        tvStatus.text = "Проверяем ключ на сервере..."
        tvStatus.visibility = View.VISIBLE
        // Cancelling the previous job stored in holder ensures repeated taps leave only one
        // registration running.
        holder.element?.cancel(null)
        holder.element = uiScope.launch { deviceRegistrationTask(activationPrefs, normalized, botUrl, activity, btnVerify, tvStatus, dialog, mainAction) }
    }

    /**
     * Registers this device for a key; the key is stored locally only when the server reports it
     * active.
     */
    suspend fun activateKey(
        localPrefs: PrefStore,
        key: String,
        deviceId: String,
        deviceName: String,
        serverUrls: List<String>,
        connectTimeoutMs: Int,
        client: ApiClient,
        nowMs: Long
    ): ActivationResult {
        val normalizedKey = normalizeKey(key)
        val safeDeviceId = deviceId.trim()
        if (!normalizedKey.matches(keyPattern)) {
            return ActivationResult(true, false, "invalid", message = "Неверный формат ключа (ожидается AVPN-XXXX-XXXX-XXXX)")
        }
        // Device ids longer than 256 characters after trimming are rejected; device names are cut
        // to 128 characters.
        if (safeDeviceId.isEmpty() || safeDeviceId.length > 256) {
            return ActivationResult(true, false, "invalid", message = "Отсутствует device_id")
        }
        val safeDeviceName = deviceName.trim().take(128)

        val body = mapOf(
            "key" to normalizedKey,
            "device_id" to safeDeviceId,
            "platform" to "android",
            "device_name" to safeDeviceName
        )
        val res = withContext(Dispatchers.IO) {
            queryServers("/api/v1/activation/activate", body, serverUrls, connectTimeoutMs, client)
        }
        if (res.networkOk) {
            if (res.ok && res.status == "active") {
                localPrefs.putString("activation_key", normalizedKey)
                localPrefs.putString("activation_status", "active")
                localPrefs.putLong("activation_expires_at", res.expiresAt)
                localPrefs.putBoolean("activation_is_forever", res.isForever)
                localPrefs.putLong("activation_last_check_ms", nowMs)
                if (res.subUrl.isNotBlank()) {
                    localPrefs.putString("activation_sub_url", res.subUrl)
                }
            } else {
                val existingKey = normalizeKey(localPrefs.getString("activation_key"))
                val hasValidActivation = isActivationValid(localPrefs, nowMs / 1000L)
                val switchingAway = existingKey.isNotEmpty() && existingKey != normalizedKey
                // A refusal is written only when there is no valid activation or the attempt
                // reuses the stored key, so trying a wrong second key does not wipe a working one.
                if (!hasValidActivation || !switchingAway) {
                    localPrefs.putString("activation_status", res.status)
                    localPrefs.putLong("activation_expires_at", res.expiresAt)
                    localPrefs.putBoolean("activation_is_forever", res.isForever)
                    localPrefs.putLong("activation_last_check_ms", nowMs)
                }
            }
            // Runs after any server answer, even when the refusal was not stored, and republishes
            // the stored expiry.
            AppStateHolder.updateState(ExpiryUpdate(localPrefs.getLong("activation_expires_at")))
        }
        return res
    }

    /**
     * Uploads the given settings to the first server returning 2xx; false means no auth headers,
     * an oversized body, or every server failed.
     */
    suspend fun pushSettings(context: Context, settings: RelaySettings): Boolean {
        val localPrefs = PrefStore(context, 16)
        // Stamped before any early return, so the local copy counts as newer in syncFromServer's
        // comparison even when this upload does not happen.
        localPrefs.putLong("prefs_updated_at_sec", System.currentTimeMillis() / 1000)
        val routingMode = settings.routingMode.key
        val pinned = settings.pinnedServer ?: "auto"
        val excluded = settings.excludedPackages
        val selected = settings.selectedPackages
        val authHeaders = buildAuthHeaders(localPrefs)
        // Without a valid key or subscription token the server cannot identify the user, so
        // nothing is sent.
        if (authHeaders.isEmpty()) return false

        val highContrast = settings.oledHighContrast
        val payload = mapOf(
            "excluded_packages" to excluded.toList(),
            "selected_packages" to selected.toList(),
            "routing_mode" to routingMode,
            "gaming_mode" to false,
            "pinned_server" to pinned,
            "theme" to (if (highContrast) "high_contrast" else "oled"),
            "oled_high_contrast" to highContrast
        )
        val builder = StringBuilder()
        VpnUtils.appendJsonValue(builder, payload)
        val jsonBody = builder.toString()
        // Bodies over 16384 UTF-8 bytes are not sent.
        if (jsonBody.toByteArray(Charsets.UTF_8).size > 16384) return false
        return withContext(Dispatchers.IO) {
            for (baseUrl in SERVER_URLS) {
                val url = baseUrl.trim().trimEnd('/') + "/api/v1/user/prefs"
                // The first 2xx reply ends the loop. Any other status, or a failed request, moves
                // on to the next server.
                try {
                    val response = httpClient.putJson(url, 3500, authHeaders, jsonBody)
                    if (response.statusCode in 200..299) return@withContext true
                } catch (e: Exception) {
                    ProbeUtils.appendLog("singbox", "Push settings failed: ${e.localizedMessage}")
                }
            }
            false
        }
    }

    /**
     * Fetches server settings and applies them locally unless the local copy is newer, in which
     * case it uploads instead; true only when settings were applied.
     */
    suspend fun syncFromServer(context: Context): Boolean {
        val localPrefs = PrefStore(context, 16)
        val authHeaders = buildAuthHeaders(localPrefs)
        val synced = if (authHeaders.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                for (baseUrl in SERVER_URLS) {
                    val url = baseUrl.trim().trimEnd('/') + "/api/v1/user/prefs"
                    try {
                        // Unlike queryServers, this parse does not reject trailing characters; a
                        // parse exception is logged and the next server is tried.
                        val response = httpClient.getText(url, 3500, authHeaders)
                        if (response.statusCode in 200..299 && response.body.isNotBlank()) {
                            val parser = JsonParser(1, response.body)
                            parser.skipWhitespace()
                            val json = parser.parseObject()
                            return@withContext SyncedPrefs(
                                excludedPackages = (json["excluded_packages"] as? List<*>)?.mapNotNull { it?.toString() }?.toMutableSet() ?: emptySet(),
                                selectedPackages = (json["selected_packages"] as? List<*>)?.mapNotNull { it?.toString() }?.toMutableSet() ?: emptySet(),
                                routingMode = json["routing_mode"]?.toString() ?: "",
                                gamingMode = json["gaming_mode"] as? Boolean ?: false,
                                pinnedServer = json["pinned_server"]?.toString() ?: "auto",
                                oledHighContrast = json["oled_high_contrast"] as? Boolean ?: false,
                                updatedAtSec = (json["updated_at"] as? Number)?.toLong() ?: 0L
                            )
                        }
                    } catch (e: Exception) {
                        ProbeUtils.appendLog("singbox", "Fetch settings from server failed: ${e.localizedMessage}")
                    }
                }
                null
            }
        } else null

        // No auth headers and no usable reply from any server both end here.
        if (synced == null) return false

        val current = VpnUtils.loadSettings(context)
        val localUpdatedAt = localPrefs.getLong("prefs_updated_at_sec")
        // Local changes are newer than the server copy: upload them instead of applying
        if (synced.updatedAtSec > 0 && localUpdatedAt > synced.updatedAtSec) {
            pushSettings(context, current)
            return false
        }

        val newSettings = current.copy(
            routingMode = RoutingMode.fromValue(synced.routingMode),
            excludedPackages = synced.excludedPackages,
            selectedPackages = synced.selectedPackages,
            pinnedServer = synced.pinnedServer.takeIf { !it.isBlank() && it != "auto" },
            oledHighContrast = synced.oledHighContrast
        )
        // A zero server stamp leaves the local timestamp unchanged.
        if (synced.updatedAtSec > 0) {
            localPrefs.putLong("prefs_updated_at_sec", synced.updatedAtSec)
        }
        VpnUtils.saveSettings(context, newSettings)
        // Pushes the applied routing mode, exit preference, pinned server and high-contrast flag
        // into the shared state snapshot so observers update without reloading settings.
        AppStateHolder.updateState { s -> VpnStateSnapshot.copy(s, false, false, null, null, null, newSettings.routingMode, newSettings.exitPreference, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, newSettings.pinnedServer, null, 0L, newSettings.oledHighContrast, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -134217825, 4094) }
        return true
    }
}
