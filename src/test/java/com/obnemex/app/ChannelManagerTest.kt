package com.obnemex.app

import android.content.Context
import app.vpn.util.VpnUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.BackendServer

/**
 * The router against small local servers in place of the core: one HTTP proxy per transport port
 * (answering the probes itself) and the clash API on 127.0.0.1:19090.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelManagerTest {
    private lateinit var context: Context
    private lateinit var clash: ClashApi
    private val ports = ArrayList<TransportPort>()
    private val reported = CopyOnWriteArrayList<Pair<String, ProbeResult?>>()

    /**
     * A transport's local port: a plain HTTP proxy whose /probe/64k answers after [delayMs] (with
     * more than 64 KiB, so a busy machine still measures well above the probes' minimum speed).
     */
    private class TransportPort(delayMs: Long) {
        val requests = CopyOnWriteArrayList<String>()
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                requests.add(ex.requestMethod + " " + ex.requestURI)
                when (ex.requestURI.path) {
                    "/probe/64k" -> {
                        Thread.sleep(delayMs)
                        reply(ex, 200, ByteArray(512 * 1024))
                    }
                    "/probe/health" -> reply(ex, 200, "ok".toByteArray())
                    else -> reply(ex, 204, null)
                }
            }
            executor = Executors.newCachedThreadPool()
            start()
        }
        val port: Int get() = server.address.port
        fun close() = server.stop(0)
    }

    /** The core's clash API: selectors, the connection list and the Bearer secret. */
    private class ClashApi {
        val selected = ConcurrentHashMap<String, String>()
        val requests = CopyOnWriteArrayList<String>()
        @Volatile var connections = """{"downloadTotal":0,"uploadTotal":0,"connections":[]}"""
        private val server = bind()

        private fun bind(): HttpServer {
            // 19090 is fixed in the app; another test run may still hold it for a moment
            repeat(100) {
                try {
                    return HttpServer.create(InetSocketAddress("127.0.0.1", 19090), 0)
                } catch (e: BindException) {
                    Thread.sleep(200)
                }
            }
            throw BindException("127.0.0.1:19090 busy")
        }

        init {
            server.createContext("/") { ex ->
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                requests.add(ex.requestMethod + " " + ex.requestURI.path + " " + body)
                val path = ex.requestURI.path
                when {
                    ex.requestHeaders.getFirst("Authorization") != "Bearer " + ConfigGenerator.clashSecret -> reply(ex, 401, null)
                    ex.requestMethod == "PUT" && path.startsWith("/proxies/") -> {
                        selected[path.removePrefix("/proxies/")] = JSONObject(body).getString("name")
                        reply(ex, 204, null)
                    }
                    ex.requestMethod == "GET" && path == "/connections" -> reply(ex, 200, connections.toByteArray())
                    else -> reply(ex, 204, null)
                }
            }
            server.executor = Executors.newCachedThreadPool()
            server.start()
        }

        fun close() = server.stop(0)
    }

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        clash = ClashApi()
    }

    @After
    fun tearDown() {
        clash.close()
        ports.forEach { it.close() }
    }

    private fun live(delayMs: Long = 0L): Int = TransportPort(delayMs).also { ports.add(it) }.port

    private fun dead(): Int = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }

    private fun router(active: String, vararg channels: Pair<String, Int>) = ChannelManager(
        context,
        channels.map { TransportSpec(it.first, "name " + it.first, "vless", it.second, false) },
        active,
    ) { tag, result -> reported.add(tag to result) }

    private fun requestsTo(port: Int) = ports.first { it.port == port }.requests

    // A startup round probes each transport through its own port, ranks the working ones (the
    // fast one first), bans the dead one for 15 minutes, selects the groups through the clash API
    // and reports the winner to the state and the listener (notification, tile, widget).
    @Test
    fun probeRoundRanksTransportsAndBansADeadOne() = runBlocking {
        val fast = live()
        val slow = live(400)
        val manager = router("", "exit-tuic" to fast, "exit-reality-max" to slow, "exit-xhttp-ya" to dead())
        val startedAt = System.currentTimeMillis()

        manager.runProbeCycle(LaunchTrigger.STARTUP)

        assertTrue(requestsTo(fast).any { it.endsWith("/probe/64k") })
        assertTrue(requestsTo(slow).any { it.endsWith("/probe/64k") })
        assertEquals(listOf("exit-tuic", "exit-reality-max"), manager.availableTags)
        assertTrue(manager.cooldownUntil.getValue("exit-xhttp-ya") >= startedAt + 900_000L)
        assertEquals("exit-tuic", manager.activeTag)
        assertEquals("exit-tuic", clash.selected["vpn-auto"])
        assertTrue(clash.selected.keys.containsAll(listOf("udp-auto", "tg-auto", "yt-auto", "ai-auto")))
        val state = AppStateHolder.sharedState.value
        assertEquals("exit-tuic", state.activeTag)
        assertFalse(state.probeInProgress)
        assertEquals(3, state.probeTotal)
        assertEquals(3, state.results.size)
        assertEquals("exit-tuic", reported.last().first)
        assertTrue(reported.last().second!!.ok)
    }

    // The fast start probes the active tag once: a dead one falls back to the full startup round.
    @Test
    fun fastStartWithADeadPrimaryRunsTheStartupRound() = runBlocking {
        val manager = router("hel2-vision", "hel2-vision" to dead(), "exit-tuic" to live())
        FastNodeSelector(manager).run()
        assertEquals("exit-tuic", manager.activeTag)
        assertEquals(2, AppStateHolder.sharedState.value.probeTotal)
        assertFalse(ChannelManager.getRouterHistory().any { it.startsWith("fastStart(") })
    }

    // The round writes the score journal and the last winner; both read back from storage.
    @Test
    fun scoreJournalAndLastWinnerAreWrittenAndReadBack() = runBlocking {
        val manager = router("", "exit-tuic" to live(), "hel2-vision" to live(400))

        manager.runProbeCycle(LaunchTrigger.STARTUP)

        val journal = ScoreCache(File(context.filesDir, "avpn/ewma_quality_journal.json"))
        journal.load()
        val keys = journal.entries.keys.map { it as String }
        assertTrue(keys.any { it.endsWith("|exit-tuic") })
        assertTrue(keys.any { it.endsWith("|hel2-vision") })
        val network = manager.networkSource()
        assertEquals("exit-tuic", manager.lastGood.forNetwork(network.isCellular()))
        assertEquals("exit-tuic", manager.lastWinnerFor(network.groupKey(), network.isCellular()))
    }

    // "Switch node": the current tag is banned for 15 minutes and another node takes vpn-auto;
    // the manual round that follows keeps it.
    @Test
    fun forcedSwitchMovesToAnotherNode() = runBlocking {
        val manager = router("exit-tuic", "exit-tuic" to live(), "hel2-vision" to live())
        val startedAt = System.currentTimeMillis()

        manager.forceSwitch()

        assertEquals("hel2-vision", manager.activeTag)
        assertEquals("hel2-vision", clash.selected["vpn-auto"])
        assertTrue(manager.cooldownUntil.getValue("exit-tuic") >= startedAt + 900_000L)
        assertEquals("hel2-vision", AppStateHolder.sharedState.value.activeTag)
    }

    // A dead active channel fails the liveness check; failover skips a dead candidate (banned for
    // 5 minutes) and moves to the first one that passes its probe.
    @Test
    fun failedLivenessCheckFailsOver() = runBlocking {
        val manager = router("exit-tuic", "exit-tuic" to dead(), "exit-xhttp-ya" to dead(), "hel2-vision" to live())
        val startedAt = System.currentTimeMillis()

        assertFalse(manager.checkLiveness())
        assertTrue(manager.failoverProbe())

        assertEquals("hel2-vision", manager.activeTag)
        assertEquals("hel2-vision", clash.selected["vpn-auto"])
        val ban = manager.cooldownUntil.getValue("exit-xhttp-ya")
        assertTrue(ban >= startedAt + 300_000L && ban < startedAt + 900_000L)
        assertTrue(manager.excludedTags.contains("exit-tuic"))
        assertEquals("\u041a\u0430\u043d\u0430\u043b \u0443\u043f\u0430\u043b \u2014 \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0435\u043d\u043e \u043d\u0430 \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439", AppStateHolder.sharedState.value.statusNote)
        assertEquals("hel2-vision" to null, reported.last())
    }

    // Failover never probes a banned tag while its ban lasts, and tries it again once it lapsed.
    @Test
    fun bansHoldUntilTheyLapse() = runBlocking {
        val banned = live()
        val other = live()
        val manager = router("exit-tuic", "exit-tuic" to dead(), "hel2-vision" to banned, "exit-reality-max" to other)
        manager.cooldownUntil["hel2-vision"] = System.currentTimeMillis() + 60_000L

        assertTrue(manager.failoverProbe())
        assertEquals("exit-reality-max", manager.activeTag)
        assertTrue(requestsTo(banned).isEmpty())

        manager.cooldownUntil["hel2-vision"] = System.currentTimeMillis() - 1L
        manager.availableTags = listOf("hel2-vision")
        assertTrue(manager.failoverProbe())
        assertEquals("hel2-vision", manager.activeTag)
    }

    // The switch rules every switch goes through.
    @Test
    fun switchDecisionRules() {
        fun decide(reason: RecoveryReason, current: String, target: String, alive: Boolean) =
            VpnUtils.decideChannelSwitch(reason, current, target, alive).let { it.shouldSwitch to it.shouldCloseConnections }
        // no target: never
        assertEquals(false to false, decide(RecoveryReason.MANUAL, "a", " ", true))
        // manual: always, closing connections, even to the same channel
        assertEquals(true to true, decide(RecoveryReason.MANUAL, "a", "a", true))
        // live channel: a soft switch keeps the connections; the same channel stays
        assertEquals(true to false, decide(RecoveryReason.BACKGROUND_OPTIMIZE, "a", "b", true))
        assertEquals(false to false, decide(RecoveryReason.DEGRADED_ALIVE, "a", "a", true))
        assertEquals(true to false, decide(RecoveryReason.INITIAL, "", "b", false))
        // dead channel: switch and close
        assertEquals(true to true, decide(RecoveryReason.DEAD_CHANNEL, "a", "b", false))
        assertEquals(true to true, decide(RecoveryReason.DEAD_CHANNEL, "", "b", false))
    }

    // Ranking: failed results drop out; equal speed and TTFB are told apart by the apps reached,
    // and on a mobile network a whitelisted relay outranks a direct exit of equal measure.
    @Test
    fun rankingBreaksTies() {
        fun result(tag: String, ok: Boolean, apps: Int) =
            ProbeResult(tag, tag, "vless", ok, false, 10.0, 100L, 65536L, null, apps, 5, 10.0 * apps / 5, 0)
        val ranked = ChannelManager.rank(
            listOf(result("exit-tuic", true, 3), result("exit-hy2", false, 5), result("exit-reality-max", true, 5)),
            VpnUtils.defaultRoutingPolicy(),
        )
        assertEquals(listOf("exit-reality-max", "exit-tuic"), ranked.map { it.tag })
        val relay = ChannelManager.score("yc-vision-ozon", 10.0, 5, 100L, 10.0, 0, true)
        val direct = ChannelManager.score("exit-reality-max", 10.0, 5, 100L, 10.0, 0, true)
        assertTrue(relay > direct)
        assertTrue(ChannelManager.score("exit-reality-max", 10.0, 5, 100L, 10.0, 0, false) >
            ChannelManager.score("yc-vision-ozon", 10.0, 5, 100L, 10.0, 0, false))
    }

    // The call guard: a UDP media stream that moves bytes between two samples is a live call,
    // DNS traffic only counts as traffic; background rounds back off during a call.
    @Test
    fun callGuardSeesALiveCall() = runBlocking {
        val manager = router("exit-tuic", "exit-tuic" to live())
        fun sample(media: Long, dns: Long) {
            clash.connections = """{"downloadTotal":0,"uploadTotal":0,"connections":[
                {"id":"m","metadata":{"network":"udp","destinationIP":"198.51.100.7","destinationPort":"3478","host":"","processPath":""},"upload":$media,"download":$media,"chains":["exit-tuic"]},
                {"id":"d","metadata":{"network":"udp","destinationIP":"198.51.100.53","destinationPort":"53","host":"","processPath":""},"upload":$dns,"download":0,"chains":["exit-tuic"]}]}"""
        }
        sample(1000, 100)
        assertFalse(manager.isCallActive())
        sample(1000, 200)
        assertFalse(manager.isCallActive())
        assertTrue(manager.lastFlowState.flowingNow)
        sample(5000, 200)
        assertTrue(manager.isCallActive())
        assertEquals(1, manager.lastFlowState.activeStreams)

        sample(9000, 200)
        manager.runProbeCycle(LaunchTrigger.BACKGROUND)
        assertEquals("callGuard: blocked background switch", ChannelManager.getRouterHistory().last())
        assertTrue(clash.selected.isEmpty())
    }
}

private fun reply(ex: HttpExchange, code: Int, body: ByteArray?) {
    BackendServer.reply(ex, code, null, body)
    ex.close()
}
