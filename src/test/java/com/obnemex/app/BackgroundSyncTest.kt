package com.obnemex.app

import android.content.Context
import app.vpn.util.VpnUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import store.PrefStore
import java.io.File

/** The service's background cycle (SyncAndActivationCheck) against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class BackgroundSyncTest {
    private lateinit var h: ServiceHarness

    @Before
    fun setUp() {
        h = ServiceHarness(withBackend = true)
    }

    @After
    fun tearDown() {
        h.close()
    }

    // One cycle stores the cluster status and a lease, puts the status beacon into the state,
    // refuses the stand-in's unsigned profile, stores the routing policy and re-checks the
    // activation: the licence server refuses, so the running VPN is stopped. A second cycle gets 304
    // for the unchanged status and reuses the lease and the fresh check.
    @Test
    fun oneCycleRefreshesAndStopsTheVpnWhenRefused() = runBlocking {
        val context = h.app
        val server = h.backend!!
        // a stored key alone, not an activation: the cycle only re-checks it
        PrefStore(context, 16).putString("activation_key", "AVPN-TEST-0001-0002")
        VpnUtils.loadSettings(context) // the app's start: the one-time legacy scan (none), then a device id
        h.runStartSequence() // what startVpn runs behind the licence check
        assertTrue(h.state().statusNote, h.state().connected)

        SyncAndActivationCheck(h.service).invoke()

        val status = ConfigFetcher.loadClusterStatus(context)!!
        assertEquals("http://${server.address()}/probe/health", status.getString("beacon"))
        assertEquals(status.getString("beacon"), h.state().serverBeacon)
        assertEquals("127.0.0.1", ConfigFetcher.loadLease(context, null)!!.getString("entry_host"))
        assertFalse(File(context.filesDir, "avpn/dynamic_profile.json").exists())
        assertEquals(0, ConfigFetcher.getConfigVersion(context))
        assertTrue(File(context.filesDir, "avpn/routing_policy.json").isFile)
        assertEquals("invalid", PrefStore(context, 16).getString("activation_status"))
        assertFalse(ActivationRepository.isActivatedNow(context))
        assertTrue(waitUntil { !h.state().connected && !h.service.isCoreAlive() && !h.service.tproxyRunning })
        assertFalse(context.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE).getBoolean("was_connected", true))

        val first = server.requests()
        assertTrue(first.contains("GET /profile.json 200"))
        assertTrue(first.contains("POST /api/v2/lease 200"))
        assertTrue(first.contains("POST /api/v1/activation/check 403"))

        SyncAndActivationCheck(h.service).invoke()
        val second = server.requests().drop(first.size)
        assertTrue(second.contains("GET /status.json 304"))
        assertFalse(second.any { it.startsWith("POST /api/v2/lease") || it.startsWith("POST /api/v1/activation") })
        assertEquals(status.getString("beacon"), h.state().serverBeacon)
    }
}
