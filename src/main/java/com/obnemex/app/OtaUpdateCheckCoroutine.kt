package com.obnemex.app

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks for an OTA update and refreshes the update banner when a newer build is available.
 *
 * @param showToastOnResult Whether to show the update dialog, or a Toast if no update is found.
 */
suspend fun MainScreenBinder.checkOtaUpdate(showToastOnResult: Boolean) {
    // Remember the time of the last OTA check.
    val now = System.currentTimeMillis()
    // The timestamp is saved before fetching, so a check that returns null still counts as done.
    hostActivity.getSharedPreferences("avpn_ota_prefs", Context.MODE_PRIVATE)
        .edit()
        .putLong("last_startup_ota_check_ms", now)
        .apply()
    val info = withContext(Dispatchers.IO) { fetchReleaseInfo(this@checkOtaUpdate) }
    val installedVersionCode = NetworkUtils.getVersionCode(hostActivity).toLong()
    // The APK checksum is computed once and cached in installedApkSha256, and later checks reuse the
    // cached value.
    val installedSha256 = installedApkSha256
        ?: withContext(Dispatchers.IO) { (ApkChecksumCoroutine(this@checkOtaUpdate, null) as suspend CoroutineScope.() -> String)(this) }
            .also { installedApkSha256 = it }
    // An update is offered when the remote versionCode is higher, or when it is equal but the
    // SHA-256 differs. Blank hashes never trigger it, and case is ignored. Example: 42 with "ab"
    // against 42 with "AB" means no update.
    if (
        info != null &&
            (
                info.versionCode > installedVersionCode ||
                    (
                        info.versionCode.toLong() == installedVersionCode &&
                            !info.sha256.isBlank() &&
                            !installedSha256.isBlank() &&
                            !installedSha256.equals(info.sha256, ignoreCase = true)
                    )
            )
    ) {
        updateInfo = info
        // Theme tokens are built fresh when themeTokens is null.
        val uiTokens = themeTokens ?: NetworkInfoProvider.resolveTheme(hostActivity, settings)
        MainScreenBinder.updateBanner(this, AppStateHolder.sharedState.value, uiTokens)
        if (showToastOnResult) {
            VpnUiHelper.showUpdateDialog(
                hostActivity,
                hostActivity.lifecycleScope,
                info,
                AppStateHolder.sharedState.value.connected,
            )
        }
    } else {
        // The Toast appears only on a check the caller marked with showToastOnResult.
        if (showToastOnResult) {
            Toast.makeText(
                    hostActivity,
                    "\u0423\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u0430 \u0430\u043A\u0442\u0443\u0430\u043B\u044C\u043D\u0430\u044F \u0432\u0435\u0440\u0441\u0438\u044F ${NetworkUtils.getVersionName(hostActivity)}",
                    Toast.LENGTH_SHORT,
                )
                .show()
        }
    }
}
