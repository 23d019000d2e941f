package com.obnemex.app;

import kotlin.Pair;

/**
 * Reads the IPv4 ranges of the call-traffic rules.
 */
public final class HostFilter {

    /**
     * "a.b.c.d/n" to (network address as an unsigned 32-bit long, prefix length n); host bits are
     * cleared, so "91.108.5.1/22" gives the address of 91.108.4.0.
     */
    public static Pair parseCidr(HostFilter filter, String cidr) {
        int slash = cidr.indexOf('/');
        int prefix = Integer.parseInt(cidr.substring(slash + 1).trim());
        String[] octets = cidr.substring(0, slash).trim().split("\\.");
        if (octets.length != 4 || prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException("Bad CIDR: " + cidr);
        }
        long address = 0L;
        for (String octet : octets) {
            int value = Integer.parseInt(octet);
            if (value < 0 || value > 255) {
                throw new IllegalArgumentException("Bad CIDR: " + cidr);
            }
            address = (address << 8) | value;
        }
        long mask = prefix == 0 ? 0L : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        return new Pair(Long.valueOf(address & mask), Integer.valueOf(prefix));
    }
}
