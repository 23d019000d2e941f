/*
 * Holds a list of IP entries together with IPv4, IPv6 and CGNAT flags. It compares, hashes and
 * prints by those four values, so two instances built from equal data behave as the same key in
 * sets and maps.
 */
package com.obnemex.app;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class IpStats {
    public final List ips;
    public final boolean ipv4;
    public final boolean ipv6;
    public final boolean cgnat;

    public IpStats(ArrayList ips, boolean ipv4, boolean ipv6, boolean cgnat) {
        this.ips = ips;
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
        this.cgnat = cgnat;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IpStats)) {
            return false;
        }
        IpStats that = (IpStats) other;
        // The list is compared with areEqual, which falls back to the list's own equals, so both
        // order and elements matter.
        if (!Intrinsics.areEqual(this.ips, that.ips)) {
            return false;
        }
        if (this.ipv4 != that.ipv4) {
            return false;
        }
        if (this.ipv6 != that.ipv6) {
            return false;
        }
        return this.cgnat == that.cgnat;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier chain in field order; Boolean.hashCode yields 1231 for true and
        // 1237 for false.
        int result = ((this.ips.hashCode() * 31 + Boolean.hashCode(this.ipv4)) * 31 + Boolean.hashCode(this.ipv6)) * 31;
        return Boolean.hashCode(this.cgnat) + result;
    }

    @Override
    public final String toString() {
        return "IpStats(ips=" + this.ips + ", v4=" + this.ipv4 + ", v6=" + this.ipv6 + ", cgnat=" + this.cgnat + ")";
    }
}
