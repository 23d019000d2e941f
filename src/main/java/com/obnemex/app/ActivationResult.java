/*
 * Immutable value holding the outcome of an activation: two success flags, a status, an expiry,
 * device counts, two URLs, a message and a mirror. The full constructor stores every argument as
 * given. The masked constructor fills some fields from a bit mask and fixes the device counts and
 * the mirror. equals and hashCode compare all eleven fields, so two results with the same values
 * behave as the same key in maps and sets.
 */
package com.obnemex.app;

import java.util.Objects;

/**
 * Результат активации.
 */
public final class ActivationResult {
    public final boolean networkOk;
    public final boolean ok;
    public final String status;
    public final long expiresAt;
    public final boolean isForever;
    public final int devicesUsed;
    public final int maxDevices;
    public final String subUrl;
    public final String botUrl;
    public final String message;
    public final String mirror;

    public ActivationResult(boolean networkOk, boolean ok, String status, long expiresAt,
                            boolean isForever, int devicesUsed, int maxDevices, String subUrl,
                            String botUrl, String message, String mirror) {
        this.networkOk = networkOk;
        this.ok = ok;
        this.status = status;
        this.expiresAt = expiresAt;
        this.isForever = isForever;
        this.devicesUsed = devicesUsed;
        this.maxDevices = maxDevices;
        this.subUrl = subUrl;
        this.botUrl = botUrl;
        this.message = message;
        this.mirror = mirror;
    }

    /** Each set bit of the mask replaces the matching argument with its default value. */
    public ActivationResult(boolean networkOk, boolean ok, String status, long expiresAt,
                            boolean isForever, String subUrl, String botUrl, String message,
                            int defaultsMask) {
        // Only bits 8, 0x10, 0x80 and 0x100 are read, and any other bit has no effect. devicesUsed
        // is always 0, maxDevices always 3 and mirror always empty, whatever the arguments.
        // Example: mask 0x88 turns expiresAt into 0 and subUrl into an empty string, while
        // isForever and botUrl keep the values passed in.
        this(networkOk, ok, status,
                (defaultsMask & 8) != 0 ? 0L : expiresAt,
                (defaultsMask & 0x10) != 0 ? false : isForever,
                0, 3,
                (defaultsMask & 0x80) != 0 ? "" : subUrl,
                (defaultsMask & 0x100) != 0 ? "https://t.me/example_support" : botUrl,
                message, "");
    }

    @Override
    public String toString() {
        return "ActivationResult(networkOk=" + networkOk + ", ok=" + ok + ", status=" + status
                + ", expiresAt=" + expiresAt + ", isForever=" + isForever
                + ", devicesUsed=" + devicesUsed + ", maxDevices=" + maxDevices
                + ", subUrl=" + subUrl + ", botUrl=" + botUrl + ", message=" + message
                + ", mirror=" + mirror + ")";
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31. status, subUrl, botUrl,
        // message and mirror are dereferenced directly, so each of them must be non-null for
        // hashing to succeed.
        int result = Boolean.hashCode(networkOk);
        result = 31 * result + Boolean.hashCode(ok);
        result = 31 * result + status.hashCode();
        result = 31 * result + Long.hashCode(expiresAt);
        result = 31 * result + Boolean.hashCode(isForever);
        result = 31 * result + devicesUsed;
        result = 31 * result + maxDevices;
        result = 31 * result + subUrl.hashCode();
        result = 31 * result + botUrl.hashCode();
        result = 31 * result + message.hashCode();
        result = 31 * result + mirror.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ActivationResult)) return false;
        ActivationResult that = (ActivationResult) o;
        // status goes through Objects.equals, but the other four strings call equals on this
        // object's value, so those four must be non-null here. Primitive fields compare with ==.
        return networkOk == that.networkOk
                && ok == that.ok
                && Objects.equals(status, that.status)
                && expiresAt == that.expiresAt
                && isForever == that.isForever
                && devicesUsed == that.devicesUsed
                && maxDevices == that.maxDevices
                && subUrl.equals(that.subUrl)
                && botUrl.equals(that.botUrl)
                && message.equals(that.message)
                && mirror.equals(that.mirror);
    }
}
