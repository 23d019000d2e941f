package com.obnemex.app;

/**
 * The network handover's debounce window: a loss starts it (firstTriggerAt), a returning network
 * updates it (lastTriggerAt), a reconnect is stamped in lastReconnectAt.
 */
public final class MetroDebouncer {
    public final long debounceMs;
    public final long cooldownMs;

    public MetroDebouncer() {
        this.debounceMs = 1500;
        this.cooldownMs = 3000;
        this.firstTriggerAt = -1;
        this.lastTriggerAt = -1;
        this.lastReconnectAt = -1;
    }

    public long firstTriggerAt;
    public long lastTriggerAt;
    public long lastReconnectAt;

    /**
     * -1 marks an unset time. The window is open only once firstTriggerAt is set and lastTriggerAt
     * is not before it.
     */
    public final synchronized boolean isArmed() {
        long firstTriggerAt = this.firstTriggerAt;
        return firstTriggerAt >= 0 && this.lastTriggerAt >= firstTriggerAt;
    }
}
