/*
 * Verifies a native binary before use and throws SecurityException on failure. The file must exist
 * as a regular file, and its canonical path must lie inside the canonical native library
 * directory. When an expected SHA-256 is given, the file's hash must also match it, ignoring case.
 * Hashes are cached by path, length and modification time, so an unchanged file is hashed once.
 */
package com.obnemex.app;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class NativeBinaryVerifier {
    // Computed hashes, cached per canonical path, length and modification time
    public static final ConcurrentHashMap verifiedHashes = new ConcurrentHashMap<>();
    public static final AtomicInteger verifyCount = new AtomicInteger(0);

    public static void verify(File file, String nativeLibraryDir, String expectedSha256) throws IOException {
        if (file.isFile()) {
            File canonicalDir = new File(nativeLibraryDir).getCanonicalFile();
            // Canonical forms resolve ".." and symbolic links, so the check applies to the real
            // location.
            File canonicalBinary = file.getCanonicalFile();
            String dirPath = canonicalDir.getPath();
            Intrinsics.checkNotNullExpressionValue(dirPath, "getPath(...)");
            // Trailing separators are trimmed and exactly one is added, which makes this a
            // directory-prefix test: for /data/lib, /data/lib/core passes but /data/libx/core does
            // not.
            String dirPrefix = StringsKt.trimEnd(dirPath, File.separatorChar) + File.separator;
            String binaryPath = canonicalBinary.getPath();
            Intrinsics.checkNotNullExpressionValue(binaryPath, "getPath(...)");
            if (!StringsKt.startsWith(binaryPath, dirPrefix, false)) {
                throw new SecurityException("Core binary outside nativeLibraryDir: " + canonicalBinary.getPath());
            }
            // No expected hash means only the location is checked
            if (StringsKt.isBlank(expectedSha256)) {
                return;
            }
            String keyPath = canonicalBinary.getPath();
            Intrinsics.checkNotNullExpressionValue(keyPath, "getPath(...)");
            CacheKey cacheKey = new CacheKey(keyPath, canonicalBinary.length(), canonicalBinary.lastModified());
            ConcurrentHashMap hashes = verifiedHashes;
            String actualHash = (String) hashes.computeIfAbsent(cacheKey, new StringFunctionAdapter(new StateReducer(4, canonicalBinary)));
            Intrinsics.checkNotNullExpressionValue(actualHash, "computeIfAbsent(...)");
            if (actualHash.equalsIgnoreCase(expectedSha256)) {
                return;
            }
            // A mismatching hash is evicted so that the next call hashes the file again.
            hashes.remove(cacheKey);
            throw new SecurityException("Core binary SHA-256 mismatch for " + file.getName());
        }
        throw new SecurityException("Core binary missing: " + file.getName());
    }
}
