package com.obnemex.app

/**
 * Pushes the client settings to the ActivationRepository, ignoring any failure.
 */
suspend fun SettingsSyncCoroutine.pushSettings() {
    // runCatching also swallows CancellationException, so cancellation never propagates from here.
    runCatching {
        val appContext = activity.applicationContext
        ActivationRepository.pushSettings(appContext, settings)
    }
}

/**
 * The settings push that ApplyRoutingClickListener launches after saving: its body is pushSettings. The last
 * constructor argument is the caller's continuation slot (null).
 */
class SettingsSyncCoroutine(
    @JvmField val activity: android.app.Activity,
    @JvmField val settings: RelaySettings,
    @Suppress("unused") continuation: kotlin.coroutines.Continuation<*>?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = pushSettings()
}
