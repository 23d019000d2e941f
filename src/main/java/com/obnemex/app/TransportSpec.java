/*
 * Immutable description of one transport: tag, display name, protocol, local HTTP port and a
 * mobile-whitelist flag. GeneratedFiles holds a list of these, and its equals relies on the equals
 * defined here.
 */
package com.obnemex.app;

import kotlin.jvm.internal.Intrinsics;

public final class TransportSpec {
    public final String tag;
    public final String displayName;
    public final String protocol;
    public final int localHttpPort;
    public final boolean isMobileWhitelist;

    /**
     * hashCode dereferences tag, displayName and protocol, so all three must be non-null; only the
     * last two are checked at construction.
     */
    public TransportSpec(String tag, String displayName, String protocol, int localHttpPort, boolean isMobileWhitelist) {
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(protocol, "protocol");
        this.tag = tag;
        this.displayName = displayName;
        this.protocol = protocol;
        this.localHttpPort = localHttpPort;
        this.isMobileWhitelist = isMobileWhitelist;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransportSpec)) {
            return false;
        }
        TransportSpec other = (TransportSpec) obj;
        // All five fields must match, including the port and the whitelist flag; two specs with
        // the same tag but different ports are unequal.
        if (!Intrinsics.areEqual(this.tag, other.tag) || !Intrinsics.areEqual(this.displayName, other.displayName) || !Intrinsics.areEqual(this.protocol, other.protocol) || this.localHttpPort != other.localHttpPort || this.isMobileWhitelist != other.isMobileWhitelist) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.isMobileWhitelist) + (((this.tag.hashCode() * 31 + this.displayName.hashCode()) * 31 + this.protocol.hashCode()) * 31 + Integer.hashCode(this.localHttpPort)) * 31;
    }

    public final String toString() {
        return "TransportSpec(tag=" + this.tag + ", displayName=" + this.displayName + ", protocol=" + this.protocol + ", localHttpPort=" + this.localHttpPort + ", isMobileWhitelist=" + this.isMobileWhitelist + ")";
    }
}
