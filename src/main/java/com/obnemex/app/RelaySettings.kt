package com.obnemex.app

/**
 * All user settings, as VpnUtils.loadSettings reads them from "adaptive_vpn_prefs" and
 * VpnUtils.saveSettings writes them back. The defaults are the ones loadSettings falls back to.
 * Fields are plain JVM fields, so Java reads them directly.
 */
data class RelaySettings(
    @JvmField val ruHost: String = "",
    @JvmField val xhttpPort: Int = 443,
    @JvmField val visionPort: Int = 443,
    @JvmField val ruUuid: String = "",
    @JvmField val ruPublicKey: String = "",
    @JvmField val ruShortId: String = "",
    @JvmField val ruSni: String = "max.ru",
    @JvmField val ruPath: String = "/api/v1/feed",
    @JvmField val splitEnabled: Boolean = true,
    @JvmField val routingMode: RoutingMode = RoutingMode.SMART_RU,
    @JvmField val exitPreference: ExitRoutePreference = ExitRoutePreference.AUTO,
    @JvmField val excludedPackages: Set<String> = emptySet(),
    @JvmField val selectedPackages: Set<String> = emptySet(),
    @JvmField val customVpnDomains: Collection<String> = emptySet(),
    @JvmField val adblockEnabled: Boolean = false,
    @JvmField val customDnsUrl: String = "",
    @JvmField val autoConnectWifi: Boolean = false,
    @JvmField val autoConnectCellular: Boolean = false,
    @JvmField val deviceLabel: String = "",
    @JvmField val autoStartBoot: Boolean = false,
    @JvmField val wasConnected: Boolean = false,
    @JvmField val testerName: String = "",
    @JvmField val testerNote: String = "",
    @JvmField val deviceId: String = "",
    @JvmField val pinnedServer: String? = null,
    @JvmField val oledHighContrast: Boolean = false,
    @JvmField val darkPauseUntilMs: Long = 0L,
    @JvmField val themeMode: ThemeMode = ThemeMode.OLED_BLACK,
    @JvmField val accentPreset: AccentPreset = AccentPreset.NOTHING_RED,
    @JvmField val densityMode: DensityMode = DensityMode.BALANCED,
    @JvmField val dialStyle: DialStyle = DialStyle.NOTHING_DOT,
    @JvmField val notifCompact: Boolean = false,
    @JvmField val expertMode: Boolean = false,
    @JvmField val onboardingDone: Boolean = false,
) {
    companion object {
        /**
         * The copy form Java callers use: only the fields any caller changes are passed. A set bit
         * keeps the old value; bit n of mask is constructor field n (0-based), and bits 0 and 1 of
         * mask2 are expertMode and onboardingDone. Example: mask -2049 with mask2 3 replaces only
         * excludedPackages.
         */
        @JvmStatic
        fun copy(
            settings: RelaySettings,
            routingMode: RoutingMode?,
            excludedPackages: Set<String>?,
            selectedPackages: Set<String>?,
            customVpnDomains: Collection<String>?,
            adblockEnabled: Boolean,
            pinnedServer: String?,
            oledHighContrast: Boolean,
            darkPauseUntilMs: Long,
            themeMode: ThemeMode?,
            accentPreset: AccentPreset?,
            densityMode: DensityMode?,
            dialStyle: DialStyle?,
            notifCompact: Boolean,
            expertMode: Boolean,
            onboardingDone: Boolean,
            mask: Int,
            mask2: Int,
        ): RelaySettings {
            fun keep(bit: Int) = mask and (1 shl bit) != 0
            return settings.copy(
                routingMode = if (keep(9)) settings.routingMode else routingMode!!,
                excludedPackages = if (keep(11)) settings.excludedPackages else excludedPackages!!,
                selectedPackages = if (keep(12)) settings.selectedPackages else selectedPackages!!,
                customVpnDomains = if (keep(13)) settings.customVpnDomains else customVpnDomains!!,
                adblockEnabled = if (keep(14)) settings.adblockEnabled else adblockEnabled,
                pinnedServer = if (keep(24)) settings.pinnedServer else pinnedServer,
                oledHighContrast = if (keep(25)) settings.oledHighContrast else oledHighContrast,
                darkPauseUntilMs = if (keep(26)) settings.darkPauseUntilMs else darkPauseUntilMs,
                themeMode = if (keep(27)) settings.themeMode else themeMode!!,
                accentPreset = if (keep(28)) settings.accentPreset else accentPreset!!,
                densityMode = if (keep(29)) settings.densityMode else densityMode!!,
                dialStyle = if (keep(30)) settings.dialStyle else dialStyle!!,
                notifCompact = if (keep(31)) settings.notifCompact else notifCompact,
                expertMode = if (mask2 and 1 != 0) settings.expertMode else expertMode,
                onboardingDone = if (mask2 and 2 != 0) settings.onboardingDone else onboardingDone,
            )
        }
    }
}
