/*
 * Identifies one version of a file by canonical path, byte length and modification time. Because
 * equals compares all three, a file that changes size or timestamp yields a new key and misses any
 * cache entry made for the old one.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class CacheKey {
    public final String canonicalPath;
    public final long length;
    public final long lastModified;

    public CacheKey(String canonicalPath, long length, long lastModified) {
        this.canonicalPath = canonicalPath;
        this.length = length;
        this.lastModified = lastModified;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CacheKey)) {
            return false;
        }
        CacheKey cacheKey = (CacheKey) obj;
        if (!Intrinsics.areEqual(this.canonicalPath, cacheKey.canonicalPath)) {
            return false;
        }
        if (this.length == cacheKey.length) {
            return this.lastModified == cacheKey.lastModified;
        }
        return false;
    }

    public final int hashCode() {
        // Mixes path, length and time with factor 31 in the order equals checks them, so equal
        // keys always hash alike.
        int combined = (this.canonicalPath.hashCode() * 31 + Long.hashCode(this.length)) * 31;
        long modified = this.lastModified;
        return Long.hashCode(modified) + combined;
    }

    public final String toString() {
        return "CacheKey(canonicalPath=" + this.canonicalPath + ", length=" + this.length + ", lastModified=" + this.lastModified + ")";
    }
}
