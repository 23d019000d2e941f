/*
 * Immutable snapshot of the current connection: transport, carrier and SIM names, link speeds,
 * signal, DNS servers, MTU, IP families and a blocking level string. describe turns the transport
 * and blocking level into a display title. fingerprint hashes the transport, both operator names
 * and up to two distinct DNS servers into a 12-hex-character id. groupKey yields a grouping key
 * per carrier or per DNS pair. withBlockingLevel builds a copy that differs only in blocking
 * level, and equals and hashCode cover all eighteen fields.
 */
package com.obnemex.app;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The current network: active link details, SIM card metadata, signal level (dBm)
 * and DNS details of the current network.
 */
public final class NetworkEnvInfo {
    public final String transportType;
    public final String carrierName;
    public final String simOperatorName;
    public final String networkCountry;
    public final String cellularGen;
    public final int linkDownKbps;
    public final int linkUpKbps;
    public final boolean isMetered;
    /**
     * Boxed so it can be null. hashCode maps null to 0, and equals treats two nulls as equal.
     */
    public final Integer signalDbm;
    /**
     * Order matters here: fingerprint and groupKey keep only the first two distinct entries, so
     * reordering this list can change both keys.
     */
    public final List<String> dnsServers;
    public final boolean privateDnsActive;
    public final String privateDnsServer;
    public final int interfaceMtu;
    public final boolean hasIpv4;
    public final boolean hasIpv6;
    public final boolean cgnatDetected;
    public final String blockingLevel;     // "clean", "whitelist_l3", "dpi_l7"
    public final List<String> localIps;

    public NetworkEnvInfo(
            String transportType,
            String carrierName,
            String simOperatorName,
            String networkCountry,
            String cellularGen,
            int linkDownKbps,
            int linkUpKbps,
            boolean isMetered,
            Integer signalDbm,
            List<String> dnsServers,
            boolean privateDnsActive,
            String privateDnsServer,
            int interfaceMtu,
            boolean hasIpv4,
            boolean hasIpv6,
            boolean cgnatDetected,
            String blockingLevel,
            List<String> localIps
    ) {
        this.transportType = transportType;
        this.carrierName = carrierName;
        this.simOperatorName = simOperatorName;
        this.networkCountry = networkCountry;
        this.cellularGen = cellularGen;
        this.linkDownKbps = linkDownKbps;
        this.linkUpKbps = linkUpKbps;
        this.isMetered = isMetered;
        this.signalDbm = signalDbm;
        this.dnsServers = dnsServers;
        this.privateDnsActive = privateDnsActive;
        this.privateDnsServer = privateDnsServer;
        this.interfaceMtu = interfaceMtu;
        this.hasIpv4 = hasIpv4;
        this.hasIpv6 = hasIpv6;
        this.cgnatDetected = cgnatDetected;
        this.blockingLevel = blockingLevel;
        this.localIps = localIps;
    }

    public String getTransportType() { return transportType; }
    public String getSimOperatorName() { return simOperatorName; }
    public String getNetworkCountry() { return networkCountry; }
    public boolean isMetered() { return isMetered; }
    public List<String> getLocalIps() { return localIps; }
    public int getLinkDownKbps() { return linkDownKbps; }
    public int getLinkUpKbps() { return linkUpKbps; }
    public int getInterfaceMtu() { return interfaceMtu; }
    /**
     * Compares from the literal, so a null transportType yields false instead of throwing.
     */
    public boolean isCellular() { return "cellular".equals(transportType); }
    public boolean hasIpv4() { return hasIpv4; }

    /** Friendly localized title display string. */
    public String describe() {
        String base;
        // A String switch dereferences transportType, so it must be non-null. Any unlisted value,
        // such as an empty string, gets the placeholder title.
        switch (transportType) {
            case "cellular":
                StringBuilder sb = new StringBuilder();
                // The carrier name is shown only when it is not blank; otherwise a generic
                // label stands in. The generation follows after a space, e.g. the carrier then
                // "5G".
                sb.append(kotlin.text.StringsKt.isBlank(carrierName) ? "Мобильная сеть" : carrierName);
                if (!kotlin.text.StringsKt.isBlank(cellularGen)) {
                    sb.append(" " + cellularGen);
                }
                base = sb.toString();
                break;
            case "wifi":
                base = "Wi-Fi";
                break;
            case "ethernet":
                base = "Проводная сеть";
                break;
            case "offline":
                base = "Нет сети";
                break;
            default:
                base = "Определение сети...";
                break;
        }

        // The switch below dereferences blockingLevel in the same way, so blockingLevel must be
        // non-null too.
        String levelText = "";
        // Values outside the three known levels leave levelText empty, so no suffix is added.
        switch (blockingLevel) {
            case "dpi_l7":
                levelText = "ограничение канала";
                break;
            case "whitelist_l3":
                levelText = "резервный режим";
                break;
            case "clean":
                levelText = "чистый канал";
                break;
        }

        // Example: transport "wifi" with level "clean" yields "Wi-Fi • чистый канал", while an
        // unknown level leaves just "Wi-Fi".
        if (levelText.length() > 0) {
            base = base + " • " + levelText;
        }

        return base;
    }

    /** Copy of this object with another blocking level. */
    public static NetworkEnvInfo withBlockingLevel(NetworkEnvInfo src, String level) {
        // Every field except the level is passed through. dnsServers and localIps are the same
        // list objects as in src, so a change to either list shows in both objects.
        return new NetworkEnvInfo(
                src.transportType,
                src.carrierName,
                src.simOperatorName,
                src.networkCountry,
                src.cellularGen,
                src.linkDownKbps,
                src.linkUpKbps,
                src.isMetered,
                src.signalDbm,
                src.dnsServers,
                src.privateDnsActive,
                src.privateDnsServer,
                src.interfaceMtu,
                src.hasIpv4,
                src.hasIpv6,
                src.cgnatDetected,
                level,
                src.localIps
        );
    }

    /** Short SHA-256 fingerprint of transport, operator names and the first DNS servers. */
    public String fingerprint() {
        try {
            // Builds the raw key transport|carrier|sim|dns, lowercasing each name with Locale.US
            // and trimming the operator names first. Example: "WIFI", " Op ", "" and DNS [" a ",
            // "", "a", "b", "c"] give "wifi|op||a,b".
            StringBuilder sb = new StringBuilder();
            sb.append(transportType.toLowerCase(java.util.Locale.US)).append('|');
            sb.append(kotlin.text.StringsKt.trim(carrierName).toString().toLowerCase(java.util.Locale.US)).append('|');
            sb.append(kotlin.text.StringsKt.trim(simOperatorName).toString().toLowerCase(java.util.Locale.US)).append('|');

            List<String> sanitizedDns = new ArrayList<>(dnsServers.size());
            for (String server : dnsServers) {
                sanitizedDns.add(kotlin.text.StringsKt.trim(server).toString());
            }
            // Entries that come out of trim empty are dropped before the list reaches distinct
            // and take(…, 2).
            List<String> filteredDns = new ArrayList<>();
            for (String dns : sanitizedDns) {
                if (dns.length() > 0) {
                    filteredDns.add(dns);
                }
            }

            // distinct keeps first-seen order, so the two servers kept are the earliest unique
            // ones.
            List<String> distinct = kotlin.collections.CollectionsKt.distinct(filteredDns);
            List<String> firstTwo = kotlin.collections.CollectionsKt.take(distinct, 2);
            // A limit of -1 means no truncation, so the "..." marker is never appended.
            String dnsPart = kotlin.collections.CollectionsKt.joinToString(firstTwo, ",", "", "", -1, "...", null);
            sb.append(dnsPart);

            String raw = sb.toString();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(raw.getBytes(kotlin.text.Charsets.UTF_8));

            // Keep at most the first 6 bytes of the digest
            Iterable truncatedByteList = kotlin.collections.EmptyList.INSTANCE;
            // SHA-256 always yields 32 bytes, so the first branch runs and keeps six bytes. The
            // other branches cover a one-byte digest and digests of six bytes or fewer. An empty
            // digest leaves the empty list.
            int length = hashBytes.length;
            if (6 < length) {
                ArrayList<Byte> firstBytes = new ArrayList<>(6);
                for (int idx = 0; idx < length; idx++) {
                    firstBytes.add(hashBytes[idx]);
                    if (firstBytes.size() == 6) {
                        break;
                    }
                }
                truncatedByteList = firstBytes;
            } else if (length == 1) {
                truncatedByteList = kotlin.collections.CollectionsKt.listOf(hashBytes[0]);
            } else if (length != 0) {
                ArrayList<Byte> allBytes = new ArrayList<>(length);
                for (byte value : hashBytes) {
                    allBytes.add(value);
                }
                truncatedByteList = allBytes;
            }

            // Convert bytes to Hex format
            return kotlin.collections.CollectionsKt.joinToString(truncatedByteList, "", "", "", -1, "...", (byteVal) -> {
                // Masking with 0xFF turns a negative byte into the range 0 to 255, so %02x prints
                // exactly two digits. For example, byte -1 becomes "ff", and six bytes give 12
                // characters.
                return String.format(Locale.US, "%02x", ((Byte) byteVal) & 0xFF);
            });
        } catch (Throwable e) {
            // rethrow throws the original throwable unchanged, so checked exceptions from
            // MessageDigest.getInstance escape without being wrapped or declared. This statement
            // never completes normally.
            throw rethrow(e);
        }
    }

    /** Category Key grouping. */
    public String groupKey() {
        // Cellular networks are grouped by carrier, then by SIM operator name when isBlank holds
        // for the carrier, then by "any". Locale.ROOT keeps the key independent of the device
        // locale.
        if ("cellular".equals(transportType)) {
            String operator = kotlin.text.StringsKt.isBlank(carrierName) ? simOperatorName : carrierName;
            // Example: a blank carrier with SIM name "OpX" gives "cell:opx", and both names blank
            // gives "cell:any".
            return "cell:" + (kotlin.text.StringsKt.isBlank(operator) ? "any" : operator.toLowerCase(java.util.Locale.ROOT));
        } else if ("wifi".equals(transportType)) {
            // The DNS list is used as given, without the trim pass and empty-entry filter that
            // fingerprint applies. So the two can treat the same list differently.
            List<String> distinct = kotlin.collections.CollectionsKt.distinct(dnsServers);
            // Example: DNS ["a", "a", "b", "c"] gives "wifi:a,b", and an empty list joins to ""
            // and gives "wifi:default".
            List<String> firstTwo = kotlin.collections.CollectionsKt.take(distinct, 2);
            String dnsKey = kotlin.collections.CollectionsKt.joinToString(firstTwo, ",", "", "", -1, "...", null);
            return "wifi:" + (kotlin.text.StringsKt.isBlank(dnsKey) ? "default" : dnsKey);
        }
        // Any other transport, such as "ethernet" or "offline", is returned unchanged as its own
        // group.
        return transportType;
    }

    @Override
    public String toString() {
        return "NetworkEnvInfo(transportType=" + transportType + ", carrierName=" + carrierName + ", simOperatorName=" + simOperatorName + ", networkCountry=" + networkCountry + ", cellularGen=" + cellularGen + ", linkDownKbps=" + linkDownKbps + ", linkUpKbps=" + linkUpKbps + ", isMetered=" + isMetered + ", signalDbm=" + signalDbm + ", dnsServers=" + dnsServers + ", privateDnsActive=" + privateDnsActive + ", privateDnsServer=" + privateDnsServer + ", interfaceMtu=" + interfaceMtu + ", hasIpv4=" + hasIpv4 + ", hasIpv6=" + hasIpv6 + ", cgnatDetected=" + cgnatDetected + ", blockingLevel=" + blockingLevel + ", localIps=" + localIps + ")";
    }

    @Override
    public int hashCode() {
        // Combines all eighteen fields in declaration order with multiplier 31. Every reference
        // field except signalDbm is dereferenced, so those fields must be non-null.
        int result = transportType.hashCode();
        result = 31 * result + carrierName.hashCode();
        result = 31 * result + simOperatorName.hashCode();
        result = 31 * result + networkCountry.hashCode();
        result = 31 * result + cellularGen.hashCode();
        result = 31 * result + linkDownKbps;
        result = 31 * result + linkUpKbps;
        result = 31 * result + Boolean.hashCode(isMetered);
        result = 31 * result + (signalDbm == null ? 0 : signalDbm.hashCode());
        result = 31 * result + dnsServers.hashCode();
        result = 31 * result + Boolean.hashCode(privateDnsActive);
        result = 31 * result + privateDnsServer.hashCode();
        result = 31 * result + interfaceMtu;
        result = 31 * result + Boolean.hashCode(hasIpv4);
        result = 31 * result + Boolean.hashCode(hasIpv6);
        result = 31 * result + Boolean.hashCode(cgnatDetected);
        result = 31 * result + blockingLevel.hashCode();
        result = 31 * result + localIps.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NetworkEnvInfo)) return false;

        NetworkEnvInfo that = (NetworkEnvInfo) other;
        // Fields are checked one by one in declaration order, and the first mismatch returns
        // false. Lists compare with List.equals, so element order counts.
        if (!transportType.equals(that.transportType)) return false;
        if (!carrierName.equals(that.carrierName)) return false;
        if (!simOperatorName.equals(that.simOperatorName)) return false;
        if (!networkCountry.equals(that.networkCountry)) return false;
        if (!cellularGen.equals(that.cellularGen)) return false;
        if (linkDownKbps != that.linkDownKbps) return false;
        if (linkUpKbps != that.linkUpKbps) return false;
        if (isMetered != that.isMetered) return false;
        if (signalDbm == null) { if (that.signalDbm != null) return false; }
        else { if (!signalDbm.equals(that.signalDbm)) return false; }
        if (!dnsServers.equals(that.dnsServers)) return false;
        if (privateDnsActive != that.privateDnsActive) return false;
        if (!privateDnsServer.equals(that.privateDnsServer)) return false;
        if (interfaceMtu != that.interfaceMtu) return false;
        if (hasIpv4 != that.hasIpv4) return false;
        if (hasIpv6 != that.hasIpv6) return false;
        if (cgnatDetected != that.cgnatDetected) return false;
        if (!blockingLevel.equals(that.blockingLevel)) return false;
        if (!localIps.equals(that.localIps)) return false;
        return true;
    }

    /** Rethrows any throwable without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a caller throw a checked exception without declaring it.
        // The RuntimeException return type only serves to let callers write throw rethrow(e).
        throw (T) thrown;
    }
}
