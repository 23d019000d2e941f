package app.util

import com.obnemex.app.ActivationResult

/**
 * ActivationResult built with the named arguments and defaults that its Kotlin callers use; the defaults are those
 * of the class's own defaults-mask constructor (devicesUsed 0, maxDevices 3, the built-in bot URL, no mirror).
 */
fun ActivationResult(
    networkOk: Boolean,
    ok: Boolean,
    status: String,
    expiresAt: Long = 0L,
    isForever: Boolean = false,
    devicesUsed: Int = 0,
    maxDevices: Int = 3,
    subUrl: String = "",
    botUrl: String = "https://t.me/example_support",
    message: String = "",
    serverUrl: String = "",
): ActivationResult = ActivationResult(networkOk, ok, status, expiresAt, isForever, devicesUsed, maxDevices, subUrl, botUrl, message, serverUrl)
