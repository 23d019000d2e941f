/*
 * Value holder pairing an APK path, version code and last-modified time with a SHA-256 string.
 * equals compares all four fields, and hashCode folds the same four in the same order, so two
 * entries are equal only when every field matches.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class ApkHashCacheEntry {
    public final String path;
    public final long versionCode;
    public final long lastModified;
    public final String sha256;

    public ApkHashCacheEntry(String path, long versionCode, long lastModified, String sha256) {
        this.path = path;
        this.versionCode = versionCode;
        this.lastModified = lastModified;
        this.sha256 = sha256;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ApkHashCacheEntry)) {
            return false;
        }
        ApkHashCacheEntry other = (ApkHashCacheEntry) obj;
        String otherPath = other.path;
        if (!Intrinsics.areEqual(this.path, otherPath)) {
            return false;
        }
        // An entry whose versionCode or lastModified differs is unequal, even when its path is the
        // same.
        if (versionCode != other.versionCode) {
            return false;
        }
        if (lastModified != other.lastModified) {
            return false;
        }
        if (!Intrinsics.areEqual(sha256, other.sha256)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier fold: path, then versionCode, then lastModified, each step
        // multiplied by 31, with the hash of sha256 added last.
        int result = ((path.hashCode() * 31 + Long.hashCode(versionCode)) * 31 + Long.hashCode(lastModified)) * 31;
        return sha256.hashCode() + result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("ApkHashCacheEntry(path=").append(path).append(", versionCode=").append(versionCode)
                .append(", lastModified=").append(lastModified).append(", sha256=").append(sha256).append(")").toString();
    }
}
