package com.obnemex.app

import android.content.Context
import app.vpn.util.VpnUtils
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.BackendServer
import store.PrefStore

/**
 * Settings sync with the account. Only an activation stores a key, so the tests hand the sync code
 * a key themselves (stored as a key alone: the app stays unactivated).
 */
@RunWith(RobolectricTestRunner::class)
class PrefsSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    private val initialState = AppStateHolder.sharedState.value

    @Before
    fun setUp() {
        server = BackendServer.start().pointAppHere()
    }

    @After
    fun tearDown() {
        server.close()
        AppStateHolder.sharedState.value = initialState
    }

    private fun freshInstall() {
        for (name in listOf("adaptive_vpn_prefs", "avpn_etag_prefs")) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
        PrefStore(context, 16).putString("activation_key", "AVPN-TEST-0001-0002")
    }

    // Routing mode and app lists pushed from one install come back on another install of the same
    // account, into the saved settings and the app state.
    @Test
    fun pushThenPullOnAnotherInstallBringsSettingsBack() = runBlocking {
        freshInstall()
        val mine = VpnUtils.loadSettings(context).copy(routingMode = RoutingMode.SELECTED_APPS,
            excludedPackages = setOf("org.example.bank"), selectedPackages = setOf("org.example.video", "org.example.chat"),
            pinnedServer = "hel2")
        VpnUtils.saveSettings(context, mine)
        assertTrue(ActivationRepository.pushSettings(context, mine))

        freshInstall()
        assertEquals(RoutingMode.SMART_RU, VpnUtils.loadSettings(context).routingMode)
        assertTrue(ActivationRepository.syncFromServer(context))

        val pulled = VpnUtils.loadSettings(context)
        assertEquals(RoutingMode.SELECTED_APPS, pulled.routingMode)
        assertEquals(setOf("org.example.bank"), pulled.excludedPackages)
        assertEquals(setOf("org.example.video", "org.example.chat"), pulled.selectedPackages)
        assertEquals("hel2", pulled.pinnedServer)
        assertEquals(RoutingMode.SELECTED_APPS, AppStateHolder.sharedState.value.routingMode)
        assertEquals(listOf("PUT /api/v1/user/prefs 200", "GET /api/v1/user/prefs 200"), server.requests())
        assertFalse(ActivationRepository.isActivatedNow(context))
    }

    // A server that drops the connection is passed over; the push goes on to the next one.
    @Test
    fun pushMovesOnPastAServerThatFails() = runBlocking {
        freshInstall()
        val dropping = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread { dropping.accept().use { System.setProperty("avpn.backend", server.address()) } }
        System.setProperty("avpn.backend", "127.0.0.1:${dropping.localPort}")
        assertTrue(ActivationRepository.pushSettings(context, VpnUtils.loadSettings(context)))
        assertEquals(listOf("PUT /api/v1/user/prefs 200"), server.requests())
        dropping.close()
    }

    // Local changes newer than the account's copy are pushed instead of being overwritten.
    @Test
    fun newerLocalSettingsArePushedNotOverwritten() = runBlocking {
        freshInstall()
        val old = VpnUtils.loadSettings(context).copy(routingMode = RoutingMode.GLOBAL_VPN)
        assertTrue(ActivationRepository.pushSettings(context, old))
        val store = PrefStore(context, 16)
        store.putLong("prefs_updated_at_sec", store.getLong("prefs_updated_at_sec") + 60)
        VpnUtils.saveSettings(context, old.copy(routingMode = RoutingMode.PRIVACY_MAX))

        assertFalse(ActivationRepository.syncFromServer(context))
        assertEquals(RoutingMode.PRIVACY_MAX, VpnUtils.loadSettings(context).routingMode)
        assertEquals("PUT /api/v1/user/prefs 200", server.requests().last())
    }
}
