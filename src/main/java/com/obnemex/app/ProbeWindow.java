package com.obnemex.app;

public final class ProbeWindow {
    public final long minDelayMs;
    public final long maxDelayMs;

    public ProbeWindow() {
        this.minDelayMs = 1500;
        this.maxDelayMs = 3000;
        this.startedAt = -1;
        this.updatedAt = -1;
        this.resetAt = -1;
    }

    public long startedAt;
    public long updatedAt;
    public long resetAt;

    /**
     * -1 marks an unset time. The window is open only once startedAt is set and updatedAt is not
     * before it.
     */
    public final synchronized boolean isWindowOpen() {
        long startedAt = this.startedAt;
        return startedAt >= 0 && this.updatedAt >= startedAt;
    }
}
