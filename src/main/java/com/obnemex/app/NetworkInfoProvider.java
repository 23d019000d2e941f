package com.obnemex.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers: the theme tokens and view styling built from the settings, the reader of the current
 * network, and the rules on channel tags.
 */
public final class NetworkInfoProvider {
    private NetworkInfoProvider() {
    }

    // ---- theme ----

    /**
     * Builds the colour tokens of the settings' theme mode and accent. SYSTEM_AUTO follows the
     * system night mode: dark gives the OLED palette, light the paper one. Each accent has a
     * darker shade on the light palette so it stays readable on paper.
     */
    public static ThemeTokens resolveTheme(Context context, RelaySettings settings) {
        ThemeMode mode = settings.themeMode;
        if (mode == ThemeMode.SYSTEM_AUTO) {
            int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            mode = night == Configuration.UI_MODE_NIGHT_YES ? ThemeMode.OLED_BLACK : ThemeMode.PAPER_LIGHT;
        }
        boolean light = mode == ThemeMode.PAPER_LIGHT;
        int accent;
        switch (settings.accentPreset) {
            case MATRIX_GREEN:
                accent = light ? 0xFF138A3E : 0xFF2BD66B;
                break;
            case ICE_CYAN:
                accent = light ? 0xFF0A7FA3 : 0xFF38D5F2;
                break;
            case MONO_INK:
                accent = light ? 0xFF1D1D23 : 0xFFF5F5F7;
                break;
            default:
                accent = light ? 0xFFC4161D : 0xFFD71921;
                break;
        }
        switch (mode) {
            case GRAPHITE_DARK:
                return new ThemeTokens(settings.themeMode, settings.accentPreset, false, 0xFF17171C, 0xFF1E1E26, 0xFF2A2A33, 0xFF3E3E48, 0xFFF5F5F7, 0xFFA3A3AE, accent);
            case PAPER_LIGHT:
                return new ThemeTokens(settings.themeMode, settings.accentPreset, true, 0xFFF3F0E8, 0xFFFFFFFF, 0xFFE9E5DC, 0xFFD3CEC3, 0xFF1D1D23, 0xFF5E5E68, accent);
            default:
                return new ThemeTokens(settings.themeMode, settings.accentPreset, false, 0xFF000000, 0xFF0F0F12, 0xFF1D1D23, 0xFF2C2C33, 0xFFF5F5F7, 0xFF9C9CA7, accent);
        }
    }

    /** Pill background: surface with a border line, or, emphasised, an accent tint with an accent line. */
    public static void applyPillBackground(View view, ThemeTokens tokens, boolean emphasised) {
        float density = view.getResources().getDisplayMetrics().density;
        int fill = emphasised ? blendColors(0.16f, tokens.accent, tokens.surface) : tokens.surface;
        view.setBackground(roundedDrawable(fill, emphasised ? tokens.accent : tokens.border, 99.0f, density, 1.0f));
    }

    /** Card background with corner radius radiusDp: surface and border, or, selected, accent tint and line. */
    public static void applyCardBackground(View view, ThemeTokens tokens, boolean selected, float radiusDp) {
        float density = view.getResources().getDisplayMetrics().density;
        int fill = selected ? blendColors(0.12f, tokens.accent, tokens.surface) : tokens.surface;
        view.setBackground(roundedDrawable(fill, selected ? tokens.accent : tokens.border, radiusDp, density, 1.0f));
    }

    /** Rounded rectangle; the stroke is at least 1 px when strokeDp is above 0, and absent at 0. */
    public static Drawable roundedDrawable(int fill, int stroke, float radiusDp, float density, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radiusDp * density);
        drawable.setColor(fill);
        if (strokeDp > 0.0f) {
            drawable.setStroke(Math.max(1, (int) (strokeDp * density)), stroke);
        }
        return drawable;
    }

    /** Mixes fraction of colour a into colour b, channel by channel (alpha included). */
    public static int blendColors(float fraction, int a, int b) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            result |= (Math.round(ca * fraction + cb * (1.0f - fraction)) & 0xFF) << shift;
        }
        return result;
    }

    // ---- network reader ----

    /**
     * The network the VPN runs over (the active one, or the first non-VPN network with internet when the
     * VPN itself is active): transport, carrier and SIM names, generation, link speeds, metering, signal,
     * DNS servers, private DNS, MTU and local addresses. Without a network the transport is "offline".
     * Values the system won't give (no telephony, no permission) stay empty. The blocking level starts
     * "clean"; the probes set it.
     */
    public static NetworkEnvInfo current(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            caps = null;
            for (Network other : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(other);
                if (c != null && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    network = other;
                    caps = c;
                    break;
                }
            }
        }
        LinkProperties link = caps == null ? null : cm.getLinkProperties(network);
        String transport = caps == null ? "offline"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
        String carrier = "";
        String simOperator = "";
        String country = "";
        String generation = "";
        Integer signalDbm = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            carrier = netText(tm.getNetworkOperatorName());
            simOperator = netText(tm.getSimOperatorName());
            country = netText(tm.getNetworkCountryIso());
            if ("cellular".equals(transport)) {
                try {
                    generation = generationOf(tm.getDataNetworkType());
                    SignalStrength strength = Build.VERSION.SDK_INT >= 28 ? tm.getSignalStrength() : null;
                    if (strength != null && Build.VERSION.SDK_INT >= 29) {
                        for (CellSignalStrength cell : strength.getCellSignalStrengths()) {
                            signalDbm = cell.getDbm();
                            break;
                        }
                    }
                } catch (SecurityException e) {
                    // READ_PHONE_STATE not granted: generation and signal stay unknown.
                }
            }
        }
        List<String> dns = new ArrayList<>();
        List<String> localIps = new ArrayList<>();
        boolean hasIpv4 = false;
        boolean hasIpv6 = false;
        boolean cgnat = false;
        if (link != null) {
            for (InetAddress server : link.getDnsServers()) {
                dns.add(server.getHostAddress());
            }
            for (LinkAddress address : link.getLinkAddresses()) {
                InetAddress ip = address.getAddress();
                localIps.add(ip.getHostAddress());
                if (ip instanceof Inet4Address) {
                    hasIpv4 = true;
                    byte[] b = ip.getAddress();
                    // 100.64.0.0/10 is carrier-grade NAT space.
                    cgnat |= (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 64;
                } else if (ip instanceof Inet6Address && !ip.isLinkLocalAddress()) {
                    hasIpv6 = true;
                }
            }
        }
        boolean privateDns = link != null && Build.VERSION.SDK_INT >= 28 && link.isPrivateDnsActive();
        String privateDnsServer = link != null && Build.VERSION.SDK_INT >= 28 ? netText(link.getPrivateDnsServerName()) : "";
        int mtu = link != null && Build.VERSION.SDK_INT >= 29 ? link.getMtu() : 0;
        return new NetworkEnvInfo(transport, carrier, simOperator, country, generation,
                caps == null ? 0 : caps.getLinkDownstreamBandwidthKbps(), caps == null ? 0 : caps.getLinkUpstreamBandwidthKbps(),
                caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED), signalDbm,
                dns, privateDns, privateDnsServer, mtu, hasIpv4, hasIpv6, cgnat, "clean", localIps);
    }

    private static String generationOf(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            default:
                return "";
        }
    }

    private static String netText(String value) {
        return value == null ? "" : value;
    }

    // ---- channel tags ----

    /** A channel that does not pass mobile networks, so an automatic choice on cellular leaves it. */
    public static boolean isExcludedTag(String tag) {
        return ChannelManager.mobileUnsupported.contains(tag);
    }

    /** Appends to the router history. */
    public static void log(String line) {
        ChannelManager.log.add(line);
    }
}
