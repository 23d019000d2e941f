package com.obnemex.app

/**
 * The network handover's debounce window is ProbeWindow: a loss starts it (startedAt), a returning network
 * updates it (updatedAt), a reconnect is stamped in resetAt; minDelayMs is the debounce, maxDelayMs the cooldown.
 * NetworkHandoverCoroutine reads it under the names below.
 */
typealias MetroDebouncer = ProbeWindow

var ProbeWindow.firstTriggerAt: Long
    get() = startedAt
    set(value) { startedAt = value }

var ProbeWindow.lastTriggerAt: Long
    get() = updatedAt
    set(value) { updatedAt = value }

var ProbeWindow.lastReconnectAt: Long
    get() = resetAt
    set(value) { resetAt = value }

val ProbeWindow.debounceMs: Long get() = minDelayMs

val ProbeWindow.cooldownMs: Long get() = maxDelayMs

/** A loss was recorded and a network has come back since. */
fun ProbeWindow.isArmed(): Boolean = isWindowOpen()
