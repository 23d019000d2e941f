package com.obnemex.app

/**
 * Pushes the client settings to the ActivationRepository, ignoring any failure.
 */
suspend fun FilterItemsCoalescer.checkActivity() {
    // runCatching also swallows CancellationException, so cancellation never propagates from here.
    runCatching {
        val appctx = activity.applicationContext
        ActivationRepository.pushSettings(appctx, settings)
    }
}
