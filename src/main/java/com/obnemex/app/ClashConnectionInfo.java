/*
 * Holds one network connection record as nine final fields, all set in the constructor, and gives
 * it value-based equals, hashCode and toString over every field. The constructor validates
 * nothing, so any field may be null. equals and toString accept nulls, but hashCode calls hashCode
 * on each reference field directly and needs them non-null.
 */
package com.obnemex.app;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class ClashConnectionInfo {
    public final String id;
    public final String network;
    public final String destinationIp;
    public final int destinationPort;
    public final String host;
    /**
     * equals compares this with List equality, so two records match only when their chains hold
     * equal elements in the same order.
     */
    public final List chains;
    /**
     * Both byte counters take part in equality, so one connection captured at two moments with
     * different totals gives two unequal objects.
     */
    public final long uploadBytes;
    public final long downloadBytes;
    public final String processPath;

    public ClashConnectionInfo(String id, String network, String destinationIp, int destinationPort, String host, List chains, long uploadBytes, long downloadBytes, String processPath) {
        this.id = id;
        this.network = network;
        this.destinationIp = destinationIp;
        this.destinationPort = destinationPort;
        this.host = host;
        this.chains = chains;
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
        this.processPath = processPath;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClashConnectionInfo)) {
            return false;
        }
        ClashConnectionInfo clashConnectionInfo = (ClashConnectionInfo) obj;
        // Fields are checked in declaration order and the first mismatch returns false. areEqual
        // treats two nulls as equal and otherwise defers to equals.
        if (!Intrinsics.areEqual(this.id, clashConnectionInfo.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.network, clashConnectionInfo.network)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.destinationIp, clashConnectionInfo.destinationIp)) {
            return false;
        }
        if (this.destinationPort != clashConnectionInfo.destinationPort) {
            return false;
        }
        if (!Intrinsics.areEqual(this.host, clashConnectionInfo.host)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.chains, clashConnectionInfo.chains)) {
            return false;
        }
        if (this.uploadBytes != clashConnectionInfo.uploadBytes) {
            return false;
        }
        if (this.downloadBytes != clashConnectionInfo.downloadBytes) {
            return false;
        }
        return Intrinsics.areEqual(this.processPath, clashConnectionInfo.processPath);
    }

    @Override
    public final int hashCode() {
        // Folds the nine fields in declaration order as h = h*31 + next, starting from id. For
        // example, if id hashes to 1 and every other field hashes to 0, the result is 31^8 wrapped
        // to int. Long.hashCode XORs the high and low 32 bits, so an uploadBytes of 5 contributes
        // 5.
        return this.processPath.hashCode() + (((this.chains.hashCode() + ((((this.id.hashCode() * 31 + this.network.hashCode()) * 31 + this.destinationIp.hashCode()) * 31 + Integer.hashCode(this.destinationPort)) * 31 + this.host.hashCode()) * 31) * 31 + Long.hashCode(this.uploadBytes)) * 31 + Long.hashCode(this.downloadBytes)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ClashConnectionInfo(id=");
        sb.append(this.id);
        sb.append(", network=");
        sb.append(this.network);
        sb.append(", destinationIp=");
        sb.append(this.destinationIp);
        sb.append(", destinationPort=");
        sb.append(this.destinationPort);
        sb.append(", host=");
        sb.append(this.host);
        sb.append(", chains=");
        sb.append(this.chains);
        sb.append(", uploadBytes=");
        sb.append(this.uploadBytes);
        sb.append(", downloadBytes=");
        sb.append(this.downloadBytes);
        sb.append(", processPath=");
        return sb.append(this.processPath).append(")").toString();
    }
}
