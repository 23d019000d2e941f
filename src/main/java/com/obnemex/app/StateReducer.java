/*
 * Applies one of ten operations to its argument, chosen by kind, with payload as the operand.
 * Eight of them derive a new VpnStateSnapshot through VpnStateSnapshot.copy, where the clear mask
 * bits pick which fields take a payload-derived argument and every other field keeps the input's
 * value. Kind 3 looks up a key in a sorted map and kind 4 hashes a file. Each case casts both
 * argument and payload, so a kind paired with the wrong types throws ClassCastException, and every
 * throwable leaves invoke unchanged.
 */
package com.obnemex.app;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import kotlin.jvm.internal.Intrinsics;

public final class StateReducer implements kotlin.jvm.functions.Function1 {
    public final int kind;
    /**
     * Typed by kind: GeneratedFiles for 0, Exception for 1, String for 2, SortedMap for 3, File
     * for 4, List for 5, ConnectionProfile or null for 6, Map for 7, TransportSpec for 8, and
     * ProbeResult for any other kind.
     */
    public final Object payload;

    public StateReducer(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    // Mask -1 keeps every first-group field, and mask2 4063 (4095 minus 32) clears
                    // only the emergencyTgFallback bit, so only that field is replaced.
                    return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, null, null, 0.0d, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, ((GeneratedFiles) this.payload).emergencyTgFallback, false, false, 0, 0, 0L, 0L, -1, 4063);
                case 1:
                    // -32772 is the complement of 1 + 2 + 32768, so connected and connecting
                    // become false and statusNote becomes the prefix plus the message, which
                    // prints as null when the message is null.
                    return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, null, null, 0.0d, 0L, 0L, 0L, 0L, 0L, "Ошибка: " + ((Exception) this.payload).getMessage(), null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -32772, 4095);
                case 2:
                    // -65537 is the complement of 65536, so only serverBeacon takes the payload; a
                    // null payload fails the constructor's non-null check.
                    return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, null, null, 0.0d, 0L, 0L, 0L, 0L, 0L, null, (String) this.payload, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -65537, 4095);
                case 3: {
                    SortedMap parts = (SortedMap) this.payload;
                    Intrinsics.checkNotNullParameter(parts, "$parts");
                    // A key that is missing, or that maps to null, yields the empty string rather
                    // than null.
                    String part = (String) parts.get((Integer) obj);
                    if (part == null) {
                        return "";
                    }
                    return part;
                }
                case 4: {
                    // SHA-256 of the file, rendered through the byte transform.
                    Intrinsics.checkNotNullParameter((CacheKey) obj, "it");
                    // The counter is bumped before the file is opened, so attempts that fail later
                    // are counted too.
                    NativeBinaryVerifier.verifyCount.incrementAndGet();
                    File file = (File) this.payload;
                    Intrinsics.checkNotNull(file);
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            // Reads 64 KiB at a time; with a non-empty buffer, read returns 0
                            // never and -1 at end of file, so the loop stops exactly at EOF.
                            int read = fileInputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            messageDigest.update(buffer, 0, read);
                        }
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            // closeFinally closes the stream and attaches any close failure to the
                            // original throwable as suppressed before it propagates.
                            kotlin.io.CloseableKt.closeFinally(fileInputStream, e);
                        }
                    }
                    kotlin.io.CloseableKt.closeFinally(fileInputStream, null);
                    byte[] digest = messageDigest.digest();
                    Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                    // Joins the 32 digest bytes with no separator, prefix or postfix and no limit
                    // (-1), each byte rendered by the transform.
                    return kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", new StateTransform2(8));
                }
                case 5:
                    // -4194305 is the complement of 4194304, so only diagSteps is replaced by the
                    // payload list.
                    return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, null, null, 0.0d, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, (List) this.payload, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -4194305, 4095);
                case 6: {
                    VpnStateSnapshot vpnStateSnapshot = (VpnStateSnapshot) obj;
                    Intrinsics.checkNotNullParameter(vpnStateSnapshot, "it");
                    ConnectionProfile connectionProfile = (ConnectionProfile) this.payload;
                    // -25 is the complement of 8 + 16: manualProfile always becomes the payload,
                    // while profile takes the payload only when it is non-null. A null payload
                    // therefore clears the manual choice and keeps the current profile.
                    return VpnStateSnapshot.copy(vpnStateSnapshot, false, false, null, connectionProfile == null ? vpnStateSnapshot.profile : connectionProfile, connectionProfile, null, null, null, null, 0.0d, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -25, 4095);
                }
                case 7: {
                    VpnStateSnapshot vpnStateSnapshot = (VpnStateSnapshot) obj;
                    Map overrides = (Map) this.payload;
                    Intrinsics.checkNotNullParameter(overrides, "$snapshotOverrides");
                    Intrinsics.checkNotNullParameter(vpnStateSnapshot, "it");
                    // Mask2 4087 (4095 minus 8) clears only the portOverrides bit, so the payload
                    // map replaces portOverrides.
                    return VpnStateSnapshot.copy(vpnStateSnapshot, false, false, null, null, null, null, null, null, null, 0.0d, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, overrides, false, null, false, false, 0, 0, 0L, 0L, -1, 4087);
                }
                case 8: {
                    VpnStateSnapshot vpnStateSnapshot = (VpnStateSnapshot) obj;
                    TransportSpec transportSpec = (TransportSpec) this.payload;
                    String tag = transportSpec.tag;
                    StringBuilder note = new StringBuilder();
                    note.append("Переключено на ");
                    String displayName = transportSpec.displayName;
                    note.append(displayName);
                    // -33153 is the complement of 128 + 256 + 32768, so activeTag, activeName and
                    // statusNote change, while speed, ping and connection flags stay.
                    return VpnStateSnapshot.copy(vpnStateSnapshot, false, false, null, null, null, null, null, tag, displayName, 0.0d, 0L, 0L, 0L, 0L, 0L, note.toString(), null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -33153, 4095);
                }
                default: {
                    ProbeResult probeResult = (ProbeResult) this.payload;
                    String statusNote = "Подключено • уточняем лучший канал...";
                    // -34689 is the complement of 128 + 256 + 512 + 1024 + 32768, so tag, name,
                    // throughput, ping and the status text all change together.
                    return VpnStateSnapshot.copy((VpnStateSnapshot) obj, false, false, null, null, null, null, null, probeResult.tag, probeResult.displayName, probeResult.throughputMbps, probeResult.ttfbMs, 0L, 0L, 0L, 0L, statusNote, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -34689, 4095);
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as IOException from hashing, leave invoke unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged, since invoke(Object) declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast targets an erased type variable, so it is unchecked and the original throwable
        // is thrown as is. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...), because the method never returns.
        throw (T) thrown;
    }
}
