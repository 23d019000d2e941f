package com.obnemex.app

/**
 * Account settings as the prefs endpoint returns them (ActivationRepository.syncFromServer and
 * PrefsFetchCoroutine). updatedAtSec is the server's time in seconds, 0 when it sent none.
 */
data class SyncedPrefs(
    val excludedPackages: Set<String>,
    val selectedPackages: Set<String>,
    val routingMode: String,
    val gamingMode: Boolean,
    val pinnedServer: String,
    val oledHighContrast: Boolean,
    val updatedAtSec: Long
)
