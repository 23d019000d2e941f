/*
 * Immutable value holding a version number, a list of mirror strings and a raw JSON string.
 * Equality and hashing use all three fields, so two payloads match only when version, mirrors and
 * raw text all match.
 */
package com.obnemex.app;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class BootstrapPayload {
    public final int version;
    public final List<String> mirrors;

    public final String rawJson;

    public BootstrapPayload(int version, List<String> mirrors, String rawJson) {
        // Only rawJson is null-checked here. A null rawJson fails fast instead of failing later in
        // hashCode.
        Intrinsics.checkNotNullParameter(rawJson, "rawJson");
        this.version = version;
        this.mirrors = mirrors;
        this.rawJson = rawJson;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BootstrapPayload)) return false;

        final BootstrapPayload that = (BootstrapPayload) other;
        return this.version == that.version
        && Intrinsics.areEqual(this.mirrors, that.mirrors)
        && Intrinsics.areEqual(this.rawJson, that.rawJson);
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier chain, (version * 31 + mirrors) * 31 + rawJson. For
        // example, version 1 contributes 31 before the mirrors hash is added.
        return this.rawJson.hashCode() + ((this.mirrors.hashCode() + (Integer.hashCode(this.version) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return new StringBuilder("BootstrapPayload(version=").append(this.version)
                .append(", mirrors=").append(this.mirrors)
                .append(", rawJson=").append(this.rawJson)
                .append(")").toString();
    }
}
