package com.obnemex.app

import android.content.Context
import app.vpn.util.VpnUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // A change made the way the sheets make it (the Java mask copy, then a named copy) and saved by
    // saveSettings comes back from loadSettings, trimmed and with blank SNI/path defaulted.
    @Test
    fun savedSettingsAreLoadedBack() {
        val loaded = VpnUtils.loadSettings(context)
        val picked = RelaySettings.copy(loaded, null, null, setOf("org.example.app"), null, false, null, false, 0L,
            null, null, null, null, false, false, false, -4097, 3)
        val changed = picked.copy(
            ruHost = " ru.example ", xhttpPort = 8443, ruSni = " ", ruPath = "", routingMode = RoutingMode.SELECTED_APPS,
            exitPreference = ExitRoutePreference.FORCE_DIRECT, adblockEnabled = true, pinnedServer = " HEL2 ",
            darkPauseUntilMs = 1234L, themeMode = ThemeMode.PAPER_LIGHT, accentPreset = AccentPreset.ICE_CYAN,
            densityMode = DensityMode.PRO_TELEMETRY, dialStyle = DialStyle.SOLID_PILL, notifCompact = true,
            expertMode = true, onboardingDone = true,
        )
        VpnUtils.saveSettings(context, changed)

        val expected = changed.copy(ruHost = "ru.example", ruSni = "max.ru", ruPath = "/api/v1/feed", pinnedServer = "hel2")
        assertEquals(expected, VpnUtils.loadSettings(context))
        assertEquals(setOf("org.example.app"), expected.selectedPackages)
    }

    // Missing keys give the defaults, the old ru_split flag decides the mode when routing_mode was
    // never stored, and unknown stored keys fall back to the defaults.
    @Test
    fun missingAndUnknownValuesFallBack() {
        val fresh = VpnUtils.loadSettings(context)
        assertEquals(RelaySettings(deviceId = fresh.deviceId), fresh)
        assertEquals(8, fresh.deviceId.length)

        val prefs = context.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("ru_split", false).putString("ui_theme_mode", "neon")
            .putString("exit_pref", "nowhere").putString("pinned_server", " Auto ").commit()
        val stored = VpnUtils.loadSettings(context)
        assertEquals(RoutingMode.GLOBAL_VPN, stored.routingMode)
        assertFalse(stored.splitEnabled)
        assertEquals(ThemeMode.OLED_BLACK, stored.themeMode)
        assertEquals(ExitRoutePreference.AUTO, stored.exitPreference)
        assertNull(stored.pinnedServer)
        assertEquals(fresh.deviceId, stored.deviceId)

        prefs.edit().putString("routing_mode", "bogus").commit()
        assertEquals(RoutingMode.SMART_RU, VpnUtils.loadSettings(context).routingMode)
    }
}
