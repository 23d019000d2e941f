/*
 * Robolectric tests that drive ObneMexService by calling onStartCommand with its action intents,
 * then check the shared state, preferences, foreground notification, generated config files and
 * the VPN builder's app lists. Each test gets a fresh ServiceHarness in setUp and closes it in
 * tearDown; tests that need the probe backend close it and build one with withBackend = true.
 * Background work is awaited with waitUntil, and intents that launch coroutines are wrapped in
 * launchedBy so their jobs can finish before the next step and rounds do not race. Every restart
 * or resume passes the licence check again, which ends in the activation-required note.
 */
package com.obnemex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.vpn.util.VpnUtils
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * ShadowVpnBuilder records what the service passes to the VPN builder, so the allowed and
 * disallowed app lists can be read back with ShadowVpnBuilder.apps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ObneMexServiceTest {
    /**
     * Kept lateinit and read through a getter because some tests close the harness and replace it
     * mid-test; service then follows the new harness.
     */
    private lateinit var h: ServiceHarness
    private val service get() = h.service

    @Before
    fun setUp() {
        h = ServiceHarness()
    }

    @After
    fun tearDown() {
        h.close()
    }

    /**
     * Builds an explicit intent to ObneMexService with the action and any extras, and hands it
     * straight to onStartCommand with flags 0 and start id 1; the service's start mode is
     * returned.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}): Int =
        service.onStartCommand(Intent(h.app, ObneMexService::class.java).setAction(action).apply(extras), 0, 1)

    @Test
    fun startWithoutActivationEndsInActivationRequired() {
        send(ObneMexService.ACTION_START)
        // The condition never holds, so this only gives the start up to a second to reach its
        // final state before it is read.
        waitUntil(1000) { false }
        val s = h.state()
        assertEquals("Требуется активация ключа", s.statusNote)
        assertFalse(s.connected || s.connecting)
        // Without activation the service stops itself and leaves no generated files and no running
        // core.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(service.generatedFiles)
        assertFalse(service.isCoreAlive())
        // The loopback diagnostics server came up with the start (on an IO thread) and reports the state.
        val diag = URL("http://127.0.0.1:${ObneMexService.DIAG_HTTP_PORT}/")
        // Polled until the diagnostics port answers with parseable JSON; runCatching absorbs the
        // failures while the server is still coming up.
        assertTrue(waitUntil { runCatching { JSONObject(diag.readText()) }.getOrNull()?.getBoolean("connected") == false })
    }

    @Test
    fun startSequenceBringsTheTunnelUpAndStopTearsItDown() {
        // The startup probe round is ended before anything is checked, so the active tag is the
        // config's default and not a probe's choice.
        h.runStartSequence()
        h.endStartupRound()
        val files = service.generatedFiles!!
        assertTrue(files.singboxConfig.isFile && files.xrayConfig.isFile && files.tproxyConfig.isFile)
        assertTrue(service.isCoreAlive())
        assertTrue(service.tproxyRunning)
        assertNotNull(service.tunInterface)
        assertEquals(files.defaultTag, service.router!!.activeTag)
        // The sing-box stand-in serves the clash API of the written config, behind its secret.
        val (code, body) = h.clash("GET", "/proxies/vpn-auto")
        assertEquals(200, code)
        assertEquals(files.defaultTag, JSONObject(body).getString("now"))
        val s = h.state()
        assertTrue(s.connected)
        assertEquals(files.defaultTag, s.activeTag)
        assertEquals(files.transports.first { it.tag == files.defaultTag }.displayName, s.activeName)
        // With the default routing mode the app's own package is kept out of the tunnel.
        assertTrue(ShadowVpnBuilder.apps("disallowedApplications").contains(h.app.packageName))
        assertTrue(h.app.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE).getBoolean("was_connected", false))

        send(ObneMexService.ACTION_STOP)
        assertTrue(waitUntil { shadowOf(service).isStoppedBySelf })
        assertEquals("Отключено", h.state().statusNote)
        assertFalse(h.state().connected)
        assertFalse(service.isCoreAlive())
        assertFalse(service.tproxyRunning)
        assertNull(service.tunInterface)
        // The default of true makes this pass only if stopping wrote was_connected as false, not
        // if the key were simply missing.
        assertFalse(h.app.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE).getBoolean("was_connected", true))
    }

    @Test
    fun pinnedCoreHashRejectsAnotherBinaryOnThePinnedAbi() {
        // Reports arm64-v8a as the device ABI, the ABI whose core hash is pinned; the test's
        // libxray.so does not match, so the start must fail.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val notes = ArrayList<String>()
        // An Unconfined collector records every statusNote as it is emitted, because the mismatch
        // error is a passing note and not the final state.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { AppStateHolder.sharedState.collect { notes.add(it.statusNote) } }
        h.runStartSequence()
        watcher.cancel()
        assertTrue(notes.contains("Ошибка: Core binary SHA-256 mismatch for libxray.so"))
        assertFalse(service.isCoreAlive())
        assertFalse(service.tproxyRunning)
        assertNull(service.tunInterface)
    }

    @Test
    fun selectedAppsModeTunnelsOnlyTheChosenApps() {
        // The chat package must be installed to be allowed; the app's own package is also selected
        // but is dropped, so the allowed list holds only the chat app.
        shadowOf(h.app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.chat" })
        h.runStartSequence(RelaySettings(routingMode = RoutingMode.SELECTED_APPS, selectedPackages = setOf("org.example.chat", h.app.packageName)))
        assertEquals(listOf("org.example.chat"), ShadowVpnBuilder.apps("allowedApplications"))
        assertTrue(ShadowVpnBuilder.apps("disallowedApplications").isEmpty())
        assertTrue(h.state().connected)
    }

    @Test
    fun darkPauseStopsTheCoresAndCancelResumesThroughTheLicenceCheck() {
        h.runStartSequence()
        h.endStartupRound()
        val before = System.currentTimeMillis()
        // Asks for 500 minutes; the note and stored deadline show the pause is capped at 180, so
        // until lies between before + 10,800,000 ms and now + 10,800,000 ms.
        send(ObneMexService.ACTION_DARK_PAUSE) { putExtra(ObneMexService.EXTRA_PAUSE_MINUTES, 500) }
        val s = h.state()
        assertEquals("Тёмная пауза (180 мин) — автоподключение", s.statusNote)
        assertFalse(s.connected)
        val until = VpnUtils.loadSettings(h.app).darkPauseUntilMs
        assertTrue(until >= before + 180 * 60_000L && until <= System.currentTimeMillis() + 180 * 60_000L)
        assertEquals(until, s.darkPauseUntilMs)
        assertFalse(service.isCoreAlive())
        assertFalse(service.tproxyRunning)
        assertEquals("Тёмная пауза • возобновится через 180 мин", shadowOf(shadowOf(service).lastForegroundNotification).contentText)

        // Cancelling clears the deadline to 0 in both the saved settings and the published state,
        // then resumes.
        send(ObneMexService.ACTION_CANCEL_DARK_PAUSE)
        assertEquals(0L, VpnUtils.loadSettings(h.app).darkPauseUntilMs)
        assertEquals(0L, h.state().darkPauseUntilMs)
        // Resuming is a start, so it meets the licence check again.
        assertEquals("Требуется активация ключа", h.state().statusNote)
    }

    // The session's first round is the fast start: a remembered winner that answers is selected at once, with the
    // node rows and results of the candidates it probed; the pinned node stays.
    @Test
    fun startWithARememberedWinnerThatAnswersTakesTheFastStart() {
        // The fast start needs the probe backend, so the default harness is swapped for one with
        // it.
        h.close()
        h = ServiceHarness(withBackend = true)
        send(ObneMexService.ACTION_SET_PINNED_SERVER) { putExtra(ObneMexService.EXTRA_PINNED_SERVER, "hel2") }
        // The remembered winner is stored for both wifi and mobile, so it is found whichever
        // transport the emulated network reports.
        h.app.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_winner_wifi", "hel2-vision").putString("last_winner_mobile", "hel2-vision").apply()
        h.runStartSequence()
        // The router history records the fast start with the chosen tag first; up to 60 s is
        // allowed for the candidate probes.
        assertTrue(waitUntil(60_000) { ChannelManager.getRouterHistory().any { it.startsWith("fastStart(hel2-vision, ") } })
        val s = h.state()
        assertEquals("hel2-vision", s.activeTag)
        assertEquals("VLESS+REALITY Vision (HEL2 max.ru)", s.activeName)
        assertTrue(s.results.any { (it as ProbeResult).tag == "hel2-vision" } && s.nodeSummaries.isNotEmpty())
        assertEquals("hel2", s.pinnedServer)
    }

    /**
     * Reads the group's current member from the clash API body.
     */
    private fun selected(group: String) = JSONObject(h.clash("GET", "/proxies/$group").second).getString("now")

    @Test
    fun settingIntentsStoreTheirValueAndRestartAConnectedTunnelThroughTheLicenceCheck() {
        h.runStartSequence()
        h.endStartupRound()
        // " DE " is stored trimmed and lowercased as "de"; "auto" clears the pin to null. Each pin
        // also starts a re-probe, whose jobs launchedBy collects.
        val reprobes = h.launchedBy {
            send(ObneMexService.ACTION_SET_PINNED_SERVER) { putExtra(ObneMexService.EXTRA_PINNED_SERVER, " DE ") }
            assertEquals("de", VpnUtils.loadSettings(h.app).pinnedServer)
            assertEquals("de", h.state().pinnedServer)
            send(ObneMexService.ACTION_SET_PINNED_SERVER) { putExtra(ObneMexService.EXTRA_PINNED_SERVER, "auto") }
            assertNull(VpnUtils.loadSettings(h.app).pinnedServer)
        }
        // The re-probes the pins started end before the state is set by hand below.
        assertTrue(waitUntil { reprobes.all(Job::isCompleted) })

        // Auto-on-YC (the default) turns low data mode on while a YC channel is active; a connected tunnel restarts.
        AppStateHolder.updateState(StateReducer(8, TransportSpec("yc-hy2", "Yandex Cloud Hy2 (ya.ru)", "hysteria2", 11829, true)))
        // Turning low data mode off stores false, yet the effective flag stays on because
        // auto-on-YC holds while the YC channel set above is active; since the tunnel was
        // connected it restarts and meets the licence check.
        send(ObneMexService.ACTION_SET_LOW_DATA_MODE) { putExtra(ObneMexService.EXTRA_LOW_DATA_ENABLED, false) }
        val prefs = h.app.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("low_data_mode", true))
        assertTrue(prefs.getBoolean("low_data_auto_on_yc", false))
        assertTrue(ConfigGenerator.lowDataMode)
        assertEquals("Требуется активация ключа", h.state().statusNote)

        // Reconnects so ACTION_APPLY_ROUTING finds a connected tunnel, which it also restarts
        // through the licence check.
        h.runStartSequence()
        h.endStartupRound()
        assertTrue(h.state().connected)
        send(ObneMexService.ACTION_APPLY_ROUTING)
        assertEquals("Требуется активация ключа", h.state().statusNote)
    }

    @Test
    fun routerIntentsReachTheRunningRouter() {
        h.close()
        h = ServiceHarness(withBackend = true)
        h.runStartSequence()
        // The startup probe round is the router's own subject: it ends before the intents come.
        h.endStartupRound()
        val router = service.router!!
        // The profile id "mobile_low_ping" maps to ConnectionProfile.MOBILE_LOW_PING with the
        // "low_ping" policy, on both the router and the published state.
        val round = h.launchedBy { send(ObneMexService.ACTION_SET_PROFILE) { putExtra(ObneMexService.EXTRA_PROFILE_ID, "mobile_low_ping") } }
        assertEquals(ConnectionProfile.MOBILE_LOW_PING, router.manualProfile)
        assertEquals("low_ping", router.manualPolicy)
        assertEquals(ConnectionProfile.MOBILE_LOW_PING, h.state().manualProfile)
        // The profile starts a manual round; its selection would race the adoption, so it ends first.
        assertTrue(waitUntil(60_000) { round.all(Job::isCompleted) })

        // A forced adoption with a measured 42.0 Mbps must switch the router and the vpn-auto
        // group to hel2-vision.
        val adoption = h.launchedBy {
            send(ObneMexService.ACTION_ADOPT_CHANNEL) {
                putExtra(ObneMexService.EXTRA_TAG, "hel2-vision")
                putExtra(ObneMexService.EXTRA_MBPS, 42.0)
                putExtra(ObneMexService.EXTRA_FORCE, true)
            }
        }
        assertTrue(waitUntil { adoption.all(Job::isCompleted) })
        assertEquals("hel2-vision", router.activeTag)
        assertEquals("hel2-vision", selected("vpn-auto"))

        val switching = h.launchedBy { send(ObneMexService.ACTION_FORCE_SWITCH) }
        // The switch ends with a manual round: once it is over, no round can take the forced probe's place.
        assertTrue(waitUntil(60_000) { switching.all(Job::isCompleted) })
        // The forced switch puts the previous channel in cooldown until a future time and moves
        // the group to another member.
        assertTrue((router.cooldownUntil["hel2-vision"] ?: 0L) > System.currentTimeMillis() && selected("vpn-auto") != "hel2-vision")

        // probeFinishedAtMs only grows when a probe round completes, so comparing with the earlier
        // value shows that the forced probe ran.
        val probedBefore = h.state().probeFinishedAtMs
        send(ObneMexService.ACTION_FORCE_PROBE)
        assertTrue(waitUntil(60_000) { h.state().probeFinishedAtMs > probedBefore })

        send(ObneMexService.ACTION_SELF_HEAL_FIX)
        assertTrue(waitUntil(60_000) { h.state().lastFixResult?.startsWith("Починено") == true })
    }

    @Test
    fun wakeNetworkChangeAndCaptivePortalRunTheirHandlers() {
        h.runStartSequence()
        h.endStartupRound()
        // A screen-on broadcast reaches the service's receiver, which logs a wake entry under the
        // singbox log.
        h.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(waitUntil { ProbeUtils.getLogs("singbox").any { "wake (screen_on)" in it } })

        val cm = h.app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val callback = shadowOf(cm).networkCallbacks.single()
        val filesBefore = service.generatedFiles
        val transport = NetworkInfoProvider.current(h.app).transportType
        // Setting a different transport type makes onAvailable look like a network change, so the
        // handover must regenerate the files (a new object, hence !==) and restart the core.
        service.lastTransportType = "earlier"
        callback.onAvailable(network)
        assertTrue(waitUntil { service.lastTransportType == transport && !service.handoverInProgress.get() && service.generatedFiles !== filesBefore })
        assertTrue(waitUntil { service.isCoreAlive() })
        assertTrue(h.state().connected)
        assertEquals(service.generatedFiles!!.defaultTag, h.state().activeTag)

        // A captive-portal capability pauses the VPN and stops the core until the portal is
        // passed.
        val portal = ShadowNetworkCapabilities.newInstance()
        shadowOf(portal).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        callback.onCapabilitiesChanged(network, portal)
        assertTrue(service.captivePortalPaused)
        assertTrue(h.state().captivePortalActive)
        assertFalse(service.isCoreAlive())
        // The callback registered for the pause gets the network's callbacks again (here as a changed network): the
        // pause starts no handover and no core.
        service.lastTransportType = "earlier"
        shadowOf(cm).networkCallbacks.single().apply { onAvailable(network); onCapabilitiesChanged(network, portal) }
        // For 4 s neither a handover (the transport type stays "earlier") nor a core start may
        // happen while paused.
        assertFalse(waitUntil(4000) { service.lastTransportType != "earlier" || service.isCoreAlive() })
        // The pause keeps a callback registered, so the portal's end is seen and the VPN resumes (a start, so behind
        // the licence check).
        val cleared = ShadowNetworkCapabilities.newInstance()
        // A validated network without the captive-portal capability ends the pause.
        shadowOf(cleared).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).networkCallbacks.single().onCapabilitiesChanged(network, cleared)
        assertFalse(service.captivePortalPaused)
        assertFalse(h.state().captivePortalActive)
        assertEquals("Требуется активация ключа", h.state().statusNote)
    }

    @Test
    fun trafficMonitorFillsTheSpeeds() {
        // A 256 KiB body served on an ephemeral local port gives the monitor a known amount of
        // traffic.
        val payload = ByteArray(256 * 1024)
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, payload.size.toLong()); ex.responseBody.use { it.write(payload) } }
            start()
        }
        try {
            // The UI watches the state from before the start, so the monitor samples every 1.5 s from its first round.
            val watcher = CoroutineScope(Dispatchers.IO).launch { AppStateHolder.sharedState.collect { } }
            h.runStartSequence()
            h.endStartupRound()
            // The request goes through the local HTTP proxy on port 11800, so its bytes pass
            // through the tunnel and are counted.
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 11800))
            val read = URL("http://127.0.0.1:${web.address.port}/").openConnection(proxy).getInputStream().use { it.readBytes() }.size
            assertEquals(payload.size, read)
            // Both the live rate and the session total must reflect the download; the total is at
            // least the payload because headers add bytes.
            assertTrue(waitUntil { h.state().rxBytesPerSec > 0 && h.state().sessionRxBytes >= payload.size })
            watcher.cancel()
        } finally {
            // Stopped in finally so the server's port is freed even when an assertion fails.
            web.stop(0)
        }
    }
}
