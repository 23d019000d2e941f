/*
 * Runs ConfigGenerator.generate under Robolectric and checks two results: the default outbound tag
 * it picks, and the sing-box JSON file it writes, which is parsed back and searched with small
 * helpers for route rules, domain suffixes and outbounds by tag. The tag choice depends on
 * SharedPreferences winner entries and a pinned server. The rules depend on routing mode, the
 * static lowDataMode flag, per-tag port overrides and the all-blocked flag. Because lowDataMode is
 * static, reset() is called around its use so that later checks start from the generator's
 * defaults.
 */
package com.obnemex.app

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigGeneratorTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Fixes every argument except the ones a test varies. The default group key is a cellular one,
     * so a Wi-Fi case has to change cellular and groupKey together.
     */
    private fun generate(
        settings: RelaySettings = RelaySettings(),
        cellular: Boolean = true,
        groupKey: String = "cell:mts",
        overrides: Map<String, Int> = emptyMap(),
        allBlocked: Boolean = false,
    ) = ConfigGenerator.generate(ctx, settings, cellular, listOf("10.1.1.1"), groupKey, false, overrides, allBlocked)

    private fun singbox(files: GeneratedFiles) = JSONObject(files.singboxConfig.readText())

    private fun rules(config: JSONObject) = config.getJSONObject("route").getJSONArray("rules").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /**
     * A rule without domain_suffix gives an empty list, so the membership checks below just fail
     * to match instead of throwing.
     */
    private fun JSONObject.suffixes() = optJSONArray("domain_suffix")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()

    /**
     * first throws when no outbound carries the tag, so a missing outbound fails the test rather
     * than yielding null.
     */
    private fun outbound(config: JSONObject, tag: String) = config.getJSONArray("outbounds").let { a -> List(a.length()) { a.getJSONObject(it) } }.first { it.getString("tag") == tag }

    @Test
    fun defaultTagIsThePinnedNodeThenTheNetworksWinnerThenTheTransportsFirstChoice() {
        // With no winner stored and no pin, cellular falls to mob-ru-xhttp and Wi-Fi to exit-tuic.
        assertEquals("mob-ru-xhttp", generate().defaultTag)
        assertEquals("exit-tuic", generate(cellular = false, groupKey = "wifi:default").defaultTag)
        // Stores one winner for this exact cellular group and one mobile-wide winner. The group's
        // own entry beats the mobile one, while a group with no entry of its own falls back to the
        // mobile winner.
        ctx.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_winner_net_cell:mts", "hel2-hy2").putString("last_winner_mobile", "yc-tuic").apply()
        assertEquals("hel2-hy2", generate().defaultTag)
        assertEquals("yc-tuic", generate(groupKey = "cell:beeline").defaultTag)
        // A pinned server outranks both stored winners: pinning prg yields its reality outbound.
        assertEquals("prg-reality", generate(RelaySettings(pinnedServer = "prg")).defaultTag)
    }

    @Test
    fun routeRulesFollowTheSettingsAndModes() {
        ConfigGenerator.reset()
        val smart = singbox(generate())
        assertEquals(ConfigGenerator.clashSecret, smart.getJSONObject("experimental").getJSONObject("clash_api").getString("secret"))
        assertTrue(rules(smart).any { it.optString("outbound") == "direct" && "ru" in it.suffixes() })
        assertFalse(rules(smart).any { it.optString("outbound") == "block" })
        assertFalse(rules(singbox(generate(RelaySettings(routingMode = RoutingMode.GLOBAL_VPN)))).any { it.optString("outbound") == "direct" })

        // Set only after the earlier checks, so the block rule it adds cannot leak into the
        // assertion that smart mode has no block rule.
        ConfigGenerator.lowDataMode = true
        assertTrue(rules(singbox(generate())).any { it.optString("outbound") == "block" && "youtube.com" in it.suffixes() })
        ConfigGenerator.reset()

        // The port override moves only exit-tuic, to 8443, while mob-ru-xhttp keeps 11826. With
        // all blocked, both the route's final and the vpn-auto selector's default become
        // prg-standby.
        val blocked = singbox(generate(overrides = mapOf("exit-tuic" to 8443), allBlocked = true))
        assertEquals("prg-standby", blocked.getJSONObject("route").getString("final"))
        assertEquals("prg-standby", outbound(blocked, "vpn-auto").getString("default"))
        assertEquals(8443, outbound(blocked, "exit-tuic").getInt("server_port"))
        assertEquals(11826, outbound(blocked, "mob-ru-xhttp").getInt("server_port"))
    }
}
