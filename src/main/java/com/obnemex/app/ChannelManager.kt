package com.obnemex.app

import android.content.Context
import app.vpn.util.VpnUtils
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The router: it holds the channels of the running core, the active tag and the bans, selects the
 * clash groups through the core's API on 127.0.0.1:19090 and runs the probe rounds. The service
 * builds one per VPN start.
 */
class ChannelManager(
    @JvmField val context: Context,
    val transports: List<TransportSpec>,
    defaultTag: String,
    onResult: (String, ProbeResult?) -> Any?,
) {
    /** The tag on vpn-auto; the core starts with the generator's default tag there. */
    @Volatile
    @JvmField
    var activeTag: String = defaultTag

    /** Tag -> banned until (ms). */
    val cooldownUntil: MutableMap<String, Long> = ConcurrentHashMap()

    /** Ranked tags of the last round, best first, and the fallback pool failover walks second. */
    @Volatile
    var availableTags: List<String> = transports.map { it.tag }
    @Volatile
    var excludedTags: Set<String> = emptySet()

    @Volatile
    var currentSpeed: Double = 0.0
    @Volatile
    var ycBurnSince: Long = 0L
    @Volatile
    var lastSweepTime: Long = 0L

    /** The user's profile (null = automatic) and the policy of the last manual profile. */
    @Volatile
    var manualProfile: ConnectionProfile? = null
    @Volatile
    var manualPolicy: String = ""
    val preferLowPing: Boolean get() = manualPolicy == "low_ping"

    /** Server-port overrides per tag for the next generated config (callers lock on the router). */
    val portOverrides: MutableMap<String, Int> = HashMap()
    var portOverridesChanged: Boolean = false
    var portFailedOver: Boolean = false

    val roundLock = RoundLock()
    val pendingSelections: MutableMap<String, ArrayDeque<Long>> = HashMap()

    // call guard: the connection samples of the clash API and what they showed last
    private val callRules = CallTrafficRules()
    @Volatile
    var lastConnections: ClashSnapshot? = null
    @Volatile
    var lastFlowState: CallGuardStatus = CallGuardStatus(false, false, 0, "none")
    @Volatile
    var lastFlowCheckTime: Long = 0L

    private val groupSelections: MutableMap<String, String> = ConcurrentHashMap()

    val listener = ResultListener(onResult)
    val lastGood = WinnerMemory(this)
    val channelBias = ChannelBias(this)
    val healthCheck = HealthCheck(this)
    val prober = Prober(this)
    val stats: ScoreCache? by lazy { DeferredLoader(this, 0).invoke() as ScoreCache? }

    /** [tag] becomes the active tag with no speed known yet, e.g. after a core (re)start put it on vpn-auto. */
    fun resetActiveTag(tag: String) {
        activeTag = tag
        currentSpeed = 0.0
    }

    fun setOverrides(map: Map<String, Int>) {
        synchronized(this) {
            portOverrides.clear()
            portOverrides.putAll(map)
        }
    }

    // ---- sources (DeferredLoader kinds) ----

    fun networkSource(): NetworkEnvInfo = DeferredLoader(this, 2).invoke() as NetworkEnvInfo
    fun settingsSource(): RelaySettings = DeferredLoader(this, 3).invoke() as RelaySettings
    fun regionSource(): RoutingPolicy = DeferredLoader(this, 4).invoke() as RoutingPolicy

    /** The number of queued diagnostics reports; a round flushes them when it is above 0. */
    fun pendingReportCount(): Number = DeferredLoader(this, 1).invoke() as Number

    // ---- last winner, bias, burn state (VpnCallbacks kinds 0-2, WinnerLookup) ----

    fun isYcBurned(networkId: String): Boolean = WinnerLookup(this, 0).invoke(networkId) as Boolean
    fun lastWinnerFor(networkId: String, isMobile: Boolean): String = VpnCallbacks(2, this).invoke(networkId, isMobile) as String
    fun onSelected(isMobile: Boolean, tag: String) {
        VpnCallbacks(0, this).invoke(isMobile, tag)
    }

    fun tcpProbe(host: String, port: Int, timeoutMs: Int): Boolean = ReachabilityProbe(1).invoke(host, port, timeoutMs)

    // ---- the clash API of the core ----

    private fun clash(method: String, path: String, body: String? = null): Pair<Int, String>? {
        var conn: HttpURLConnection? = null
        return try {
            val c = URL("http://127.0.0.1:19090$path").openConnection() as HttpURLConnection
            conn = c
            c.requestMethod = method
            c.connectTimeout = 1000
            c.readTimeout = 1500
            c.useCaches = false
            c.setRequestProperty("Authorization", "Bearer ${ConfigGenerator.clashSecret}")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            val text = runCatching {
                (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            }.getOrNull() ?: ""
            code to text
        } catch (e: Exception) {
            null
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    /** Selects [name] in the selector [group]; true only when the core took it. */
    fun selectProxy(group: String, name: String): Boolean {
        if (name.isBlank()) return false
        val code = clash("PUT", "/proxies/$group", JSONObject().put("name", name).toString())?.first
        val ok = code != null && code in 200..299
        if (ok) groupSelections[group] = name
        return ok
    }

    fun fetchConnections(): ClashSnapshot? {
        val reply = clash("GET", "/connections") ?: return null
        if (reply.first != 200) return null
        val snapshot = VpnUtils.parseConnections(reply.second) ?: return null
        lastConnections = snapshot
        return snapshot
    }

    fun closeConnection(id: String): Boolean = clash("DELETE", "/connections/$id")?.first?.let { it in 200..299 } == true

    fun closeAllConnections() {
        clash("DELETE", "/connections")
    }

    fun flushConnectionsAndDns() {
        clash("DELETE", "/connections")
        clash("POST", "/cache/dns/flush")
    }

    /** Puts the active tag back on vpn-auto, e.g. after the sockets were purged. */
    fun reconnect() {
        val tag = activeTag
        if (tag.isNotBlank()) selectProxy("vpn-auto", tag)
    }

    /** vpn-auto, yt-auto, tg-auto, ai-auto and udp-auto at once. */
    fun switchAutoTags(vpnTag: String, ytTag: String, tgTag: String, aiTag: String, udpTag: String) {
        selectProxy("vpn-auto", vpnTag)
        selectProxy("yt-auto", ytTag)
        selectProxy("tg-auto", tgTag)
        selectProxy("ai-auto", aiTag)
        selectProxy("udp-auto", udpTag)
    }

    /** Keeps the group choices of the last round, so the next start can see them. */
    fun saveSelection() {
        val json = JSONObject()
        for ((group, tag) in groupSelections) json.put(group, tag)
        context.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE).edit()
            .putString("clash_selection", json.toString()).apply()
    }

    // ---- the call guard ----

    /**
     * One sample of the clash connections: a call stream is a UDP flow off the DNS/NTP/HTTPS
     * ports or to the Telegram ranges, or a flow of a messenger's host or app; it is active while
     * its bytes grow between samples. flowingNow says whether any connection moved bytes.
     */
    fun updateFlowState(snapshot: ClashSnapshot, now: Long): CallGuardStatus {
        val status = synchronized(callRules) {
            @Suppress("UNCHECKED_CAST")
            val previous = callRules.cache as HashMap<String, Long>
            val seen = HashMap<String, Long>()
            var flowing = false
            var streams = 0
            var callFlowing = false
            var reason = "none"
            for (item in snapshot.connections) {
                val c = item as? ClashConnectionInfo ?: continue
                val total = c.uploadBytes + c.downloadBytes
                val grew = previous[c.id]?.let { total > it } ?: false
                seen[c.id] = total
                if (grew) flowing = true
                if (isCallStream(c)) {
                    streams++
                    if (grew) {
                        callFlowing = true
                        reason = "${c.network}:${c.host.ifBlank { c.destinationIp }}:${c.destinationPort}"
                    }
                }
            }
            previous.clear()
            previous.putAll(seen)
            callRules.lastUpdated = now
            CallGuardStatus(callFlowing, flowing, streams, reason)
        }
        lastFlowState = status
        lastFlowCheckTime = now
        return status
    }

    /** The traffic loop's read of the call guard: hasActiveTraffic() sampled the same cache just before. */
    fun updateTrafficStats(snapshot: ClashSnapshot, now: Long): CallGuardStatus = lastFlowState

    private fun isCallStream(c: ClashConnectionInfo): Boolean {
        val host = c.host.lowercase(Locale.US)
        if (host.isNotBlank() && CallTrafficRules.domains.any { host == it || host.endsWith(".$it") }) return true
        val process = c.processPath.lowercase(Locale.US)
        if (process.isNotBlank() && CallTrafficRules.packageKeywords.any { process.contains(it as String) }) return true
        if (c.network != "udp") return false
        return c.destinationPort !in CallTrafficRules.ports || CallTrafficRules.cidrRanges.any { inRange(c.destinationIp, it) }
    }

    suspend fun isCallActive(delayMs: Long = 0L): Boolean = sampleCallActivity(this, delayMs)

    suspend fun hasActiveTraffic(): Boolean = cachedStatus(true) == true

    suspend fun refreshState(): Any? = cachedStatus(false)

    // ---- rounds and jobs ----

    /** One probe-and-select round (one at a time: a running round makes this a no-op). */
    suspend fun runProbeCycle(trigger: LaunchTrigger) {
        VpnStartupJob(trigger, this).run()
    }

    suspend fun probeNow() = ManualRefreshJob(this)

    /** A new network: clears the bans and picks the route for it, then runs a round. */
    suspend fun applyNetwork(info: NetworkEnvInfo) {
        StartupRouteSelector(this, info).run()
    }

    suspend fun checkLiveness(): Boolean = HealthProbe(this)

    suspend fun adoptChannel(tag: String, mbps: Double, ttfbMs: Long, force: Boolean) {
        AdoptChannelJob(tag, force, mbps, ttfbMs).run(this)
    }

    /**
     * The core-log-line handler: a line that reports a failed connection to a host hands the host
     * to the self-heal step, which closes its connections and switches after a repeat.
     */
    suspend fun handleCoreLogLine(line: String) {
        val lower = line.lowercase(Locale.US)
        if (FAILURE_WORDS.none { lower.contains(it) }) return
        val host = HOST_PORT.findAll(line).map { it.groupValues[1] }.firstOrNull { it.any(Char::isLetter) } ?: return
        SelfHealer(this, host.lowercase(Locale.US), trafficKindOf(host), System.currentTimeMillis())
    }

    /** Marks a repairable channel's server port as failed over: the next config moves it to the next port. */
    fun requestRepair(tag: String) {
        val snapshot = synchronized(this) {
            val next = when (portOverrides[tag]) {
                null -> REPAIR_PORTS[0]
                REPAIR_PORTS[0] -> REPAIR_PORTS[1]
                else -> null
            }
            if (next == null) portOverrides.remove(tag) else portOverrides[tag] = next
            portOverridesChanged = true
            portFailedOver = true
            HashMap(portOverrides)
        }
        log("repair($tag -> ${snapshot[tag] ?: "default"})")
        AppStateHolder.updateState(StateReducer(7, snapshot))
    }

    /** The channel left by a switch cools down briefly, so the next round does not flap back. */
    fun markLeftChannel() {
        val left = activeTag
        if (left.isNotBlank()) cooldownUntil[left] = System.currentTimeMillis() + 120_000L
    }

    /** Drops the bans that ran out. */
    fun classifyAll() {
        val now = System.currentTimeMillis()
        cooldownUntil.entries.removeIf { it.value <= now }
    }

    // ---- group targets ----

    /** The udp-auto target for [tag]: itself when it carries UDP, else a UDP channel of its node. */
    fun udpChannelFor(tag: String, cellular: Boolean): String {
        if (carriesUdp(tag, cellular)) return tag
        val node = VpnUtils.nodeIdFromTag(tag)
        return transports.firstOrNull { VpnUtils.nodeIdFromTag(it.tag) == node && carriesUdp(it.tag, cellular) }?.tag ?: tag
    }

    /** The tg-auto target for [tag]: itself, unless it is a hy2 channel on a cellular network. */
    fun tgChannelFor(tag: String, cellular: Boolean): String {
        if (!cellular || tag !in hy2Tags) return tag
        val node = VpnUtils.nodeIdFromTag(tag)
        return transports.firstOrNull { VpnUtils.nodeIdFromTag(it.tag) == node && it.tag !in hy2Tags }?.tag ?: tag
    }

    private fun carriesUdp(tag: String, cellular: Boolean): Boolean =
        (tag.contains("tuic") || tag.contains("hy2")) && !(cellular && tag in mobileUnsupported)

    fun pickUdp(ranked: List<ProbeResult>, selected: String, isMobile: Boolean): String {
        if (selected.isNotBlank() && carriesUdp(selected, isMobile)) return selected
        return ranked.firstOrNull { carriesUdp(it.tag, isMobile) }?.tag ?: udpChannelFor(selected, isMobile)
    }

    fun pickTelegram(ranked: List<ProbeResult>, selected: String, isMobile: Boolean): String =
        if (selected.isNotBlank()) tgChannelFor(selected, isMobile) else ranked.firstOrNull()?.tag ?: selected

    /** yt-auto: the fastest ranked candidate channel, else the selected one. */
    fun pickYoutube(ranked: List<ProbeResult>, selected: String, isMobile: Boolean): String =
        ranked.filter { it.tag in candidateTags && !(isMobile && it.tag in mobileUnsupported) }
            .maxByOrNull { it.throughputMbps }?.tag ?: selected

    fun pickAi(aiPool: List<ProbeResult>, selected: String): String =
        if (aiPool.any { it.tag == selected }) selected else aiPool.firstOrNull()?.tag ?: selected

    // ---- probes through the transport's local HTTP port ----

    suspend fun probeChannel(
        channel: TransportSpec,
        minMbps: Double,
        connectMs: Int,
        readMs: Int,
        windowMs: Long,
        network: NetworkEnvInfo,
        probeUrl: String,
    ): ProbeResult = ProbeTransportCoroutine(this).run(channel, minMbps, connectMs, readMs, windowMs, network.isCellular(), probeUrl)

    /**
     * A download of [url] through the transport's port; the connection is cut when the window and
     * both timeouts have passed, so a stalled channel fails in bounded time.
     */
    suspend fun probeWithTimeout(
        spec: TransportSpec,
        minMbps: Double,
        connectMs: Int,
        readMs: Int,
        windowMs: Long,
        earlyStop: Boolean,
        url: String,
    ): ProbeResult = coroutineScope {
        val active = AtomicReference<HttpURLConnection?>(null)
        val watchdog = launch {
            delay(windowMs + connectMs + readMs)
            active.getAndSet(null)?.let { runCatching { it.disconnect() } }
        }
        try {
            ProxyProbeJob(this@ChannelManager, spec, minMbps, connectMs, readMs, windowMs, earlyStop, active, url)
        } finally {
            watchdog.cancel()
        }
    }

    /**
     * The "avpn://probe/5app" probe: the 64 KiB download plus five app checks through the same
     * port, run side by side. The app checks only score a channel (apps reached, resets seen);
     * the download decides whether it works.
     */
    suspend fun probeRoute(
        spec: TransportSpec,
        minMbps: Double,
        connectMs: Int,
        readMs: Int,
        windowMs: Long,
        earlyStop: Boolean,
    ): ProbeResult = coroutineScope {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", spec.localHttpPort))
        val apps = APP_CHECK_URLS.map { url ->
            async(Dispatchers.IO) { DelayedProbe(app.util.BackendAddress.url(url), proxy).invoke() }
        }
        val probe = probeWithTimeout(spec, minMbps, connectMs, readMs, windowMs, earlyStop, PROBE_64K_URL)
        val codes = apps.awaitAll()
        val appOk = codes.count { it == 1 }
        val resets = codes.count { it == 2 }
        ProbeResult.withScores(probe, appOk, probe.throughputMbps * appOk / APP_CHECK_URLS.size, resets)
    }

    // ---- small function objects the jobs call by member name ----

    class RoundLock {
        private val mutex = Mutex()
        fun tryLock(): Boolean = mutex.tryLock()
        fun unlock() = mutex.unlock()
        fun isActive(): Boolean = mutex.isLocked
    }

    class ResultListener(private val onResult: (String, ProbeResult?) -> Any?) {
        fun onChannelChanged(name: String, result: ProbeResult?) {
            onResult(name, result)
        }
    }

    /** The remembered winners (LastWinnerSaver writes, WinnerLookup reads). */
    class WinnerMemory(private val owner: ChannelManager) {
        fun forNetwork(isMobile: Boolean): String = WinnerLookup(owner, 1).invoke(isMobile) as String
        fun record(networkId: String, isMobile: Boolean, tag: String) {
            LastWinnerSaver(owner).invoke(networkId, isMobile, tag)
        }
    }

    class ChannelBias(private val owner: ChannelManager) {
        fun factor(networkKey: String, tag: String): Number = VpnCallbacks(1, owner).invoke(networkKey, tag) as Number
    }

    class HealthCheck(private val owner: ChannelManager) {
        suspend fun isAlive(): Boolean = withContext(Dispatchers.IO) { HealthProbe(owner) }
    }

    class Prober(private val owner: ChannelManager) {
        suspend fun probe(
            channel: TransportSpec,
            cutoff: Double,
            connectMs: Int,
            readMs: Int,
            windowMs: Long,
            stage64Kb: Boolean,
            sampleUrl: String,
        ): ProbeResult = ProbeTransportCoroutine(owner).run(channel, cutoff, connectMs, readMs, windowMs, stage64Kb, sampleUrl)
    }

    /** The router history: `ChannelManager.log("line")` and `ChannelManager.log.add("line")`. */
    class RouterLog {
        private val lines = ArrayDeque<String>()

        fun add(line: String): Boolean {
            synchronized(lines) {
                if (lines.size >= 100) lines.removeFirst()
                lines.addLast(line)
            }
            ProbeUtils.appendLog("router", line)
            return true
        }

        operator fun invoke(line: String) {
            add(line)
        }

        fun snapshot(): List<String> = synchronized(lines) { lines.toList() }
    }

    companion object {
        private const val PROBE_64K_URL = "http://probe.internal/probe/64k"
        private val APP_CHECK_URLS = listOf(
            "https://www.google.com/generate_204",
            "https://www.youtube.com/generate_204",
            "https://telegram.org/",
            "https://www.instagram.com/",
            "https://chatgpt.com/",
        )
        private val REPAIR_PORTS = listOf(8443, 2053)
        private val FAILURE_WORDS = listOf("timeout", "timed out", "reset", "refused", "eof", "failed", "unreachable")
        private val HOST_PORT = Regex("([A-Za-z0-9.-]+\\.[A-Za-z0-9-]+):\\d{1,5}")

        @JvmField
        val log = RouterLog()

        @JvmStatic
        fun getRouterHistory(): List<String> = log.snapshot()

        @JvmField
        val prgChannels: List<String> = listOf("prg-reality", "prg-hy2", "prg-shadowtls", "prg-anytls", "prg-xhttp", "prg-tuic")
        @JvmField
        val hy2Tags: Set<String> = setOf("yc-hy2", "exit-hy2", "hel2-hy2", "prg-hy2", "mob-ru-hy2")
        /** Direct hy2 (UDP with port hopping to foreign addresses) does not pass mobile networks. */
        @JvmField
        val mobileUnsupported: Set<String> = setOf("exit-hy2", "hel2-hy2", "prg-hy2")
        @JvmField
        val noFastSwitchOnMobile: Set<String> = hy2Tags
        @JvmField
        val mobileEuPriority: List<String> = listOf(
            "exit-reality-max", "hel2-vision", "exit-xhttp-ya", "exit-xray-xhttp", "exit-tuic", "hel2-tuic", "exit-shadowtls", "prg-reality",
        )
        @JvmField
        val mobileYcPriority: List<String> = listOf(
            "yc-vision-ozon", "yc-xhttp-max", "yc-xhttp-ya", "yc-caddy-grpc", "yc-tuic", "yc-hy2", "mob-ru-vision", "mob-ru-xhttp", "mob-ru-tuic",
        )
        @JvmField
        val wifiPriority: List<String> = listOf(
            "exit-tuic", "exit-hy2", "hel2-tuic", "hel2-hy2", "exit-reality-max", "hel2-vision", "prg-hy2", "prg-reality",
        )
        /** Channels behind a fronting port that the generator can move (port overrides). */
        @JvmField
        val repairableChannels: Set<String> = setOf(
            "yc-caddy-grpc", "yc-caddy-ws", "yc-caddy-httpupgrade", "yc-xhttp-max", "yc-xhttp-ya", "yc-vision-ozon",
        )
        /** The strong foreign TCP exits that video, Telegram and AI groups may follow. */
        @JvmField
        val candidateTags: Set<String> = setOf(
            "exit-reality-max", "exit-xray-xhttp", "exit-xhttp-ya", "exit-tuic", "hel2-vision", "hel2-tuic", "prg-reality",
        )

        @JvmStatic
        fun isYc(tag: String): Boolean = tag.startsWith("yc-")

        /** The relays that mobile whitelists let through (Yandex Cloud and the RU mesh). */
        @JvmStatic
        fun isLteTag(tag: String): Boolean = isYc(tag) || tag.startsWith("mob-ru-")

        @JvmStatic
        fun isDirectEu(tag: String): Boolean =
            tag.startsWith("exit-") || tag.startsWith("hel1-") || tag.startsWith("hel2-") || tag.startsWith("prg-")

        /** AI services answer only from the foreign exits' addresses. */
        @JvmStatic
        fun isAiCapable(tag: String): Boolean = isDirectEu(tag)

        /** A remembered YC relay may be burned on this network: only the full round checks that. */
        @JvmStatic
        fun needsFullStartup(tag: String): Boolean = isYc(tag)

        /** Hosts the self-heal step never touches: the probe host, local and domestic (direct) hosts. */
        @JvmStatic
        fun isExcluded(host: String): Boolean {
            val h = host.trim().lowercase(Locale.US)
            if (h.isBlank() || h == "probe.internal" || h == "localhost") return true
            if (h.startsWith("127.") || h.startsWith("10.") || h.startsWith("192.168.") || h == "::1") return true
            return RoutingPolicy.DOMESTIC_DOMAINS.any { h == it || h.endsWith(".$it") }
        }

        internal fun trafficKindOf(host: String): TrafficKind {
            val h = host.lowercase(Locale.US)
            fun inList(list: List<*>) = list.any { h == it || h.endsWith(".$it") }
            return when {
                inList(RoutingPolicy.YOUTUBE_DOMAINS) -> TrafficKind.MEDIA_VIDEO
                inList(RoutingPolicy.TELEGRAM_DOMAINS) -> TrafficKind.REALTIME_TCP
                inList(RoutingPolicy.CALL_DOMAINS) -> TrafficKind.REALTIME_UDP
                inList(RoutingPolicy.DOMESTIC_DOMAINS) -> TrafficKind.DIRECT_RU
                else -> TrafficKind.WEB_BLOCKED
            }
        }

        /** An IPv4 address against a range of HostFilter.parseCidr: (base address, prefix length). */
        private fun inRange(ip: String, range: Any?): Boolean {
            val pair = range as? kotlin.Pair<*, *> ?: return false
            val parts = ip.split('.')
            if (parts.size != 4) return false
            val value = parts.fold(0L) { acc, p -> (acc shl 8) or ((p.toIntOrNull() ?: return false).toLong() and 0xff) }
            val base = (pair.first as? Number)?.toLong() ?: return false
            val prefix = (pair.second as? Number)?.toInt() ?: return false
            val mask = if (prefix == 0) 0L else (0xffffffffL shl (32 - prefix)) and 0xffffffffL
            return (value and mask) == base
        }

        /** A static weight per channel kind: relays suit mobile networks, direct exits Wi-Fi. */
        @JvmStatic
        fun channelFactor(tag: String, mobile: Boolean): Double = when {
            mobile && isLteTag(tag) -> 1.15
            mobile && tag in hy2Tags -> 0.7
            !mobile && isLteTag(tag) -> 0.85
            else -> 1.0
        }

        /**
         * The score of a probed channel: the measured app score (else the throughput), scaled by the
         * share of apps reached, the resets seen and the latency, then by the channel, region and
         * network weights. A channel with nothing measured scores 0.
         */
        @JvmStatic
        fun compositeScore(
            tag: String,
            composite: Double,
            appOkCount: Int,
            latencyMs: Long,
            throughputMbps: Double,
            rstCount: Int,
            mobile: Boolean,
            regionWeight: Double,
            bias: Double,
        ): Double {
            val base = if (composite > 0.0) composite else throughputMbps
            if (!(base > 0.0)) return 0.0
            val apps = (appOkCount.coerceIn(0, 5) + 1) / 6.0
            val resets = 1.0 / (1 + rstCount.coerceAtLeast(0))
            val latency = 1000.0 / (1000.0 + latencyMs.coerceAtLeast(0L))
            return base * apps * resets * latency * channelFactor(tag, mobile) * regionWeight * bias
        }

        @JvmStatic
        fun score(tag: String, composite: Double, appOkCount: Int, ttfbMs: Long, throughputMbps: Double, rstCount: Int, mobile: Boolean): Double =
            compositeScore(tag, composite, appOkCount, ttfbMs, throughputMbps, rstCount, mobile, 1.0, 1.0)

        /** Working results best first by score and region weight; red regions go last. */
        @JvmStatic
        fun rank(results: List<ProbeResult>, policy: RoutingPolicy): List<ProbeResult> =
            results.filter { it.ok }.sortedWith(
                compareBy<ProbeResult> { policy.isRedNode(VpnUtils.nodeIdFromTag(it.tag)) }.thenByDescending {
                    score(it.tag, it.compositeScore, it.appOkCount, it.ttfbMs, it.throughputMbps, it.rstCount, false) *
                        policy.getWeight(VpnUtils.nodeIdFromTag(it.tag), false)
                },
            )

        /** The channels a fast start probes for the yt/tg/ai groups. */
        @JvmStatic
        fun candidateChannels(channels: List<TransportSpec>, isMobile: Boolean, region: String?): List<TransportSpec> =
            channels.filter {
                it.tag in candidateTags && !(isMobile && it.tag in mobileUnsupported) &&
                    (region == null || VpnUtils.nodeIdFromTag(it.tag) == region)
            }

        /** The ranked pool for the route mode: the mesh relays, the direct exits, or what the network allows. */
        @JvmStatic
        fun filterForMode(
            healthy: List<ProbeResult>,
            routeMode: ExitRoutePreference,
            profile: ConnectionProfile?,
            mobile: Boolean,
            region: String?,
        ): List<ProbeResult> {
            val pool = when {
                routeMode == ExitRoutePreference.FORCE_RU_MESH -> healthy.filter { isLteTag(it.tag) }
                routeMode == ExitRoutePreference.FORCE_DIRECT -> healthy.filter { !isLteTag(it.tag) }
                profile?.prefersMesh == true -> healthy.filter { isLteTag(it.tag) }
                mobile -> healthy.filter { it.tag !in mobileUnsupported }
                else -> healthy
            }.filter { region == null || VpnUtils.nodeIdFromTag(it.tag) == region }
            return pool.ifEmpty { healthy }
        }

        /** The working channels ai-auto may take, fastest first. */
        @JvmStatic
        fun aiCandidates(healthy: List<ProbeResult>, mobile: Boolean, region: String?, routeMode: ExitRoutePreference): List<ProbeResult> =
            healthy.filter {
                it.ok && isAiCapable(it.tag) && !(mobile && it.tag in mobileUnsupported) &&
                    (region == null || VpnUtils.nodeIdFromTag(it.tag) == region) &&
                    routeMode != ExitRoutePreference.FORCE_RU_MESH
            }.sortedByDescending { it.throughputMbps }

        /** One row per node of the server sheet, from the node's best result and the policy's status. */
        @JvmStatic
        fun buildRows(results: List<ProbeResult>, regions: RoutingPolicy): List<ServerNodeSummary> =
            listOf("hel2", "hel1", "prg", "yc", "msk").mapNotNull { nodeId ->
                val nodeResults = results.filter { VpnUtils.nodeIdFromTag(it.tag) == nodeId }
                if (nodeResults.isEmpty()) return@mapNotNull null
                val best = nodeResults.filter { it.ok }.maxByOrNull { it.throughputMbps } ?: nodeResults.first()
                val policyNode = regions.nodes[nodeId] as? NodePolicyStatus
                val description = VpnUtils.describeNode(nodeId)
                val status = if (!best.ok || regions.isRedNode(nodeId)) "red" else policyNode?.status ?: "green"
                ServerNodeSummary(
                    nodeId,
                    description.second as String,
                    description.first as String,
                    status,
                    policyNode?.badge ?: if (best.ok) "\uD83D\uDFE2" else "\uD83D\uDD34",
                    policyNode?.label ?: if (best.ok) "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e" else "\u041d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e",
                    best.ttfbMs,
                    best.appOkCount,
                    best.tag,
                    best.throughputMbps,
                )
            }
    }
}

/** Sends the queued diagnostics reports once a round found a working channel: (sent, still queued). */
fun sendPendingReports(context: Context, viaTunnel: Boolean): Pair<Int, Int> =
    PendingDiagnosticsUploader(context, viaTunnel).flush()
