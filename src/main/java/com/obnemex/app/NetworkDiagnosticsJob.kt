/*
 * Runs one network diagnostic and turns it into a JSON report and a short summary for the UI.
 * invoke lets only one run proceed at a time through the shared ProbeUtils.busy flag. runChecks
 * then goes through five stages in order: a network snapshot and settings, parallel TCP pings,
 * parallel TLS/SNI probes, channel speed probes (only while the VPN is connected), and site checks
 * through the chosen local port. Later stages read the results of earlier ones. The report is
 * written to the pending_diag queue directory and handed to PendingDiagnosticsUploader.
 * finishChecks turns everything into text, step rows and a DiagRunOutcome, and finishRun always
 * releases the busy flag and resets AppStateHolder.
 */
package com.obnemex.app

import android.content.Context
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import app.vpn.util.VpnUtils

/**
 * NetworkDiagnosticsJob — полный прогон сетевой диагностики: параметры сети,
 * TCP- и TLS/SNI-проверки, замеры скорости по VPN-каналам и проверка сайтов.
 * JSON-отчёт кладётся в очередь pending_diag и сразу же отправляется, если получится.
 */
class NetworkDiagnosticsJob(
    private val appContext: Context,
    private val testType: String,
    private val logger: (String) -> Unit
) {
    /**
     * compareAndSet on the shared busy flag makes an overlapping call return an empty
     * DiagRunOutcome at once instead of running a second set of probes. The try/finally makes sure
     * finishRun runs even if runChecks throws or the coroutine is cancelled, so the flag does not
     * stay set.
     */
    suspend operator fun invoke(): DiagRunOutcome {
        if (!ProbeUtils.busy.compareAndSet(false, true)) {
            return DiagRunOutcome()
        }
        // Updates shared app state before any probe starts; the matching reset happens in
        // finishRun.
        AppStateHolder.updateState(StateTransform2(9))

        try {
            return runChecks(appContext, testType, logger)
        } finally {
            finishRun()
        }
    }

    /**
     * Builds the report stage by stage, and the stages depend on each other: the foreign-VPN check
     * reads tcp_checks, the channel split reads tls_checks, and the site checks use the port
     * picked in stage 4. The report is written and flushed before the summary is built.
     */
    private suspend fun runChecks(
        appCtx: Context,
        testType: String,
        logger: (String) -> Unit,
    ): DiagRunOutcome {

        logger("1/5 Сбор параметров сети, оператора, DNS и IPv6...")
        // Captured once per run; besides filling the network block, it later chooses the cellular
        // timeouts and the TTFB-weighted leader score.
        val nSnap = NetworkInfoProvider.current(appCtx)

        // This single snapshot's connected flag gates stage 4, the selector dump and the upload
        // route, so toggling the VPN mid-run does not change those decisions.
        val state = AppStateHolder.sharedState.value
        val settings = VpnUtils.loadSettings(appCtx)

        val report = JSONObject()
        report.put("schema_version", 2)
        report.put("test_type", testType)

        report.put("app_version", NetworkUtils.getVersionName(appCtx))
        report.put("config_version", ConfigFetcher.getConfigVersion(appCtx))
        report.put("timestamp_utc", ProbeUtils.utcTimestamp())
        val testerObj = JSONObject()
        // A blank tester name is replaced by a fixed placeholder, so the field is never empty.
        testerObj.put("name", if (settings.testerName.isBlank()) "Аноним" else settings.testerName)
        testerObj.put("note", settings.testerNote)
        testerObj.put("device_id", settings.deviceId)
        report.put("tester", testerObj)

        report.put("device", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} (Android ${android.os.Build.VERSION.RELEASE}, SDK ${android.os.Build.VERSION.SDK_INT})")
        report.put("vpn_connected", state.connected)
        report.put("active_profile", state.profile.id)
        report.put("routing_mode", settings.routingMode.key)
        report.put("exit_preference", settings.exitPreference.key)
        report.put("excluded_apps_count", settings.excludedPackages.size)
        report.put("active_tag", state.activeTag)

        val netObj = JSONObject()
        netObj.put("transport_type", nSnap.getTransportType())
        netObj.put("carrier", nSnap.carrierName)
        netObj.put("sim_operator", nSnap.getSimOperatorName())
        netObj.put("country", nSnap.getNetworkCountry())
        netObj.put("cellular_gen", nSnap.cellularGen)
        netObj.put("link_down_kbps", nSnap.getLinkDownKbps())
        netObj.put("link_up_kbps", nSnap.getLinkUpKbps())
        netObj.put("is_metered", nSnap.isMetered())
        // signal_dbm is added only when known, so the key is absent rather than null.
        nSnap.signalDbm?.let { netObj.put("signal_dbm", it) }
        netObj.put("dns_servers", JSONArray(nSnap.dnsServers))
        netObj.put("private_dns_active", nSnap.privateDnsActive)
        netObj.put("private_dns_server", nSnap.privateDnsServer)
        netObj.put("interface_mtu", nSnap.getInterfaceMtu())
        netObj.put("has_ipv4", nSnap.hasIpv4())
        netObj.put("has_ipv6", nSnap.hasIpv6)
        netObj.put("cgnat_detected", nSnap.cgnatDetected)
        netObj.put("local_ips", JSONArray(nSnap.getLocalIps()))
        netObj.put("net_hash", nSnap.fingerprint())
        report.put("network", netObj)
        report.put("has_whitelist_relay", true)

        // ── 2/5: TCP-проверки ────────────────────────────────────────────────
        logger("2/5 Проверка TCP-доступности (Хельсинки, Москва, Прага, сайты)...")
        // Each key becomes a field name in tcp_checks. The port type is nullable, but every entry
        // supplies one; the non-null assertion in the ping call would throw on a null port.
        val tcpTargets: List<Pair<String, Pair<String, Int?>>> = listOf(
            "yc_443" to ("203.0.113.10" to 443),
            "yc_80" to ("203.0.113.10" to 80),
            "hel_443" to ("203.0.113.20" to 443),
            "hel_80" to ("203.0.113.20" to 80),
            "hel2_443" to ("203.0.113.30" to 443),
            "ru_msk_443" to ("203.0.113.40" to 443),
            "prg_443" to ("203.0.113.50" to 443),
            "foreign_1_1_1_1_443" to ("1.1.1.1" to 443),
            "foreign_youtube_443" to ("www.youtube.com" to 443),
            "foreign_telegram_443" to ("telegram.org" to 443),
            "foreign_apple_443" to ("www.apple.com" to 443),
            "ru_max_443" to ("max.ru" to 443),
            "ru_ya_443" to ("ya.ru" to 443),
            "ru_vk_443" to ("vk.com" to 443),
            "ru_ozon_443" to ("ozon.ru" to 443),
            "ru_gosuslugi_443" to ("gosuslugi.ru" to 443)
        )

        // async inside coroutineScope pings all targets concurrently, and awaitAll returns results
        // in list order. If one ping throws, the scope cancels the others and rethrows.
        val tcpResults = coroutineScope {
            tcpTargets.map { (key, targetData) ->
                val (host, port) = targetData
                async {
                    key to ProbeUtils.tcpPing(port!!, host)
                }
            }.awaitAll()
        }

        val checksObj = JSONObject()
        // Keys are unique, so each target gets its own entry; a repeated key would keep only the
        // last result.
        for ((key, result) in tcpResults) {
            checksObj.put(key, result)
        }
        report.put("tcp_checks", checksObj)

        // Сторонний VPN/прокси: при выключенном VPN соединение и с Хельсинки, и с Москвой быстрее 11 мс.
        var foreignVpnDetected = false
        run {
            // A failed check or a missing ms falls back to 999, which is outside 1..10, so only
            // successful fast connects count. Example: VPN off, Helsinki 4 ms, Moscow 7 ms gives
            // true; Moscow at 12 ms gives false; with the VPN connected the flag stays false.
            val helCheck = checksObj.optJSONObject("hel_443")?.takeIf { it.optBoolean("ok") }
            val helMs = helCheck?.optLong("ms", 999L) ?: 999L
            val moscowCheck = checksObj.optJSONObject("ru_msk_443")?.takeIf { it.optBoolean("ok") }
            val moscowMs = moscowCheck?.optLong("ms", 999L) ?: 999L
            if (!state.connected && helMs in 1..10 && moscowMs in 1..10) foreignVpnDetected = true
        }
        report.put("foreign_vpn_detected", foreignVpnDetected)

        // ── 3/5: TLS/SNI проверки ───────────────────────────────────────────
        logger("3/5 Проверка TLS / SNI на Хельсинки :443 и Москве :443...")
        // Each entry holds the report key, the address to connect to, and the port paired with the
        // SNI name presented in the handshake.
        val tlsTargets = listOf(
            Triple("yc_443_sni_ya", "203.0.113.10", 443 to "ya.ru"),
            Triple("yc_443_sni_max", "203.0.113.10", 443 to "max.ru"),
            Triple("yc_443_sni_ozon", "203.0.113.10", 443 to "ozon.ru"),
            Triple("hel_443_sni_ozon", "203.0.113.20", 443 to "ozon.ru"),
            Triple("hel_443_sni_ya", "203.0.113.20", 443 to "ya.ru"),
            Triple("hel_443_sni_rutube", "203.0.113.20", 443 to "rutube.ru"),
            Triple("hel_443_sni_max", "203.0.113.20", 443 to "max.ru"),
            Triple("hel2_443_sni_max", "203.0.113.30", 443 to "max.ru"),
            Triple("hel2_443_sni_ya", "203.0.113.30", 443 to "ya.ru"),
            Triple("ru_443_sni_max", "203.0.113.40", 443 to "max.ru"),
            Triple("ru_443_sni_ya", "203.0.113.40", 443 to "ya.ru"),
            Triple("ru_443_sni_vk", "203.0.113.40", 443 to "vk.com"),
            Triple("ru_443_sni_ozon", "203.0.113.40", 443 to "ozon.ru"),
        )

        // Same concurrent pattern as the TCP stage; each probe result is destructured into its key
        // and JSON value.
        val tlsResults = coroutineScope {
            tlsTargets.map { (key, host, targetData) ->
                val (port, sni) = targetData
                async {
                    TlsSniProbe(key, host, port to sni)
                }
            }.awaitAll()
        }
        val tlsObj = JSONObject()
        for ((key, result) in tlsResults) {
            tlsObj.put(key, result)
        }
        report.put("tls_checks", tlsObj)

        // ── 4/5: Скорость — прямой канал + vpn_protocol_probes ────────────
        logger("4/5 Замер скорости (64 КБ): прямой канал + VPN-протоколы...")

        // Downloaded without any local proxy. Its ok and mbps later drive the direct-route line,
        // the warning text and the mirror step.
        val directResult = ProbeUtils.measureUrlDownload(
            "https://vpn.relay.example/probe/64k"
        )
        report.put("direct_exit_256k", directResult)

        // The -1.0 speeds mean no live channel was found. finishChecks treats >= 0 as found and >
        // 0 as usable, and the names stay blank when the VPN is off.
        val vpnProbes = JSONArray()
        var bestRuName = ""
        var bestFrName = ""
        var bestPort: Int? = null
        var helTlsBlocked = false
        var ruTlsBlocked = false
        var leaderName = ""
        var leaderMbps = -1.0
        var leaderTtfbMs = 0L
        var bestRU = -1.0
        var bestFR = -1.0
        var bestRuPort: Int? = null
        var bestFrPort: Int? = null
        // The whole channel stage runs only when connected; otherwise vpn_protocol_probes stays an
        // empty array and every leader/best value keeps its default.
        if (state.connected) {
            // true, если ни одна TLS-проверка узла не прошла: тогда его каналы проверяются быстро, пачками
            helTlsBlocked = true
            // The prefix "hel_" does not match the "hel2_" keys, so only the first Helsinki node
            // decides whether exit- channels are batched.
            for (i in tlsTargets.indices) {
                val key = tlsTargets[i].first
                if (key.startsWith("hel_")) {
                    val tlsJson = tlsObj.optJSONObject(key)
                    if (tlsJson != null && tlsJson.optBoolean("ok")) { helTlsBlocked = false; break }
                }
            }
            // Likewise only the ru_ TLS keys decide batching for the mob-ru- channels.
            ruTlsBlocked = true
            for (i in tlsTargets.indices) {
                val key = tlsTargets[i].first
                if (key.startsWith("ru_")) {
                    val tlsJson = tlsObj.optJSONObject(key)
                    if (tlsJson != null && tlsJson.optBoolean("ok")) { ruTlsBlocked = false; break }
                }
            }

            // Each entry holds the tag, display name and local proxy port. The tag prefix selects
            // the timeouts (yc-), possible batching (exit-, mob-ru-) and the RU or foreign
            // ranking.
            val fullProbeList = listOf(
                Triple("yc-caddy-grpc", "Yandex Cloud HTTP/2 (TLS 1.3)", 11834),
                Triple("yc-xhttp-burst", "Yandex Cloud Burst (:2053 xmux)", 11838),
                Triple("yc-xhttp-8443", "Yandex Cloud XHTTP (:8443)", 11836),
                Triple("yc-tuic", "Yandex Cloud TUIC v5 (max.ru)", 11820),
                Triple("yc-caddy-httpupgrade", "Yandex Cloud HTTPS (TLS 1.3)", 11830),
                Triple("yc-hy2", "Yandex Cloud Hy2 (ya.ru)", 11829),
                Triple("yc-xhttp-max", "Yandex Cloud XHTTP (max.ru)", 11818),
                Triple("yc-caddy-ws", "Yandex Cloud WS (TLS 1.3)", 11831),
                Triple("yc-xhttp-ya", "Yandex Cloud XHTTP (ya.ru)", 11817),
                Triple("yc-vision-ozon", "Yandex Cloud Vision (ozon.ru)", 11819),
                Triple("exit-tuic", "TUIC v5 BBR (HEL :8443 ya.ru)", 11808),
                Triple("exit-xray-xhttp", "VLESS+XHTTP (HEL ozon.ru)", 11804),
                Triple("exit-hy2", "Hysteria2 BBR+Hop (HEL ya.ru)", 11801),
                Triple("exit-reality-max", "VLESS+REALITY Vision (HEL max.ru)", 11803),
                Triple("exit-xhttp-ya", "VLESS+XHTTP (HEL ya.ru)", 11802),
                Triple("exit-shadowtls", "ShadowTLS v3 (HEL rutube.ru)", 11807),
                Triple("prg-reality", "PRG REALITY Vision (ozon.ru)", 11844),
                Triple("prg-shadowtls", "PRG ShadowTLS v3 (rutube.ru)", 11846),
                Triple("prg-hy2", "PRG Hy2 BBR+Salamander", 11847),
                Triple("hel2-vision", "VLESS+REALITY Vision (HEL2 max.ru)", 11840),
                Triple("hel2-tuic", "TUIC v5 BBR (HEL2 ya.ru)", 11842),
                Triple("hel2-hy2", "Hysteria2 BBR+Hop (HEL2 ya.ru)", 11843),
                Triple("mob-ru-xhttp", "RU-Mesh XHTTP (MSK max.ru)", 11811),
                Triple("mob-ru-vision", "RU-Mesh Vision (MSK ozon.ru)", 11812),
                Triple("mob-ru-tuic", "RU-Mesh TUIC v5 (MSK UDP443 max.ru)", 11813),
                Triple("mob-ru-hy2", "RU-Mesh Hy2 BBR+Hop (MSK ya.ru)", 11814),
                Triple("mob-ru-shadowtls", "RU-Mesh ShadowTLS (MSK vk.com)", 11816)
            )

            val sequentialProbes = mutableListOf<Triple<String, String, Int>>()
            val batchedProbes = mutableListOf<Triple<String, String, Int>>()

            // Only exit- and mob-ru- channels can be batched, and only when all TLS checks of
            // their node failed; yc-, prg- and hel2- channels always run one by one. Example: with
            // Helsinki blocked and Moscow not, the 6 exit- channels are batched and the other 21
            // of 27 run sequentially.
            for (probe in fullProbeList) {
                val (tag, _, _) = probe
                val isExit = tag.startsWith("exit-")
                val isMobRu = tag.startsWith("mob-ru-")

                if ((isExit && helTlsBlocked) || (isMobRu && ruTlsBlocked)) {
                    batchedProbes.add(probe)
                } else {
                    sequentialProbes.add(probe)
                }
            }

            val probeResults = mutableListOf<Pair<Triple<String, String, Int>, JSONObject>>()

            // The counter covers only sequential probes while the denominator is the full list, so
            // the progress can stop at e.g. 21/27 before the batch message.
            var probeCount = 0
            for (probe in sequentialProbes) {
                probeCount++
                val (tag, name, port) = probe
                logger("4/5 Канал $probeCount/${fullProbeList.size}: $name...")
                val isYc = tag.startsWith("yc-")
                // yc- channels get 4500 ms to connect and a hard cap of 10000 ms on cellular or
                // 8000 ms otherwise. The rest get 3500/6000, the same values the batched probes
                // use.
                val connTimeoutMs = if (isYc) 4500 else 3500
                val hardCapMs = if (isYc && nSnap.isCellular()) 10000
                                else if (isYc) 8000
                                else 6000
                val probeJson = ProbeUtils.probeEndpoint(
                    tag, name, port, "/probe/64k", connTimeoutMs, hardCapMs
                )
                probeResults.add(probe to probeJson)
            }

            if (batchedProbes.isNotEmpty()) {
                logger("4/5 Быстрая проверка резервных каналов (${batchedProbes.size} шт.)...")
                // Groups of three run concurrently and the groups run one after another: 6 batched
                // probes make two rounds of 3, and 5 make 3 then 2. Batched results are appended
                // after all sequential ones, so report order differs from list order.
                for (chunk in batchedProbes.chunked(3)) {
                    val chunkResults = coroutineScope {
                        chunk.map { probe ->
                            async {
                                val (tag, name, port) = probe
                                probe to ProbeUtils.probeEndpoint(tag, name, port, "/probe/64k", 3500, 6000)
                            }
                        }.awaitAll()
                    }
                    probeResults.addAll(chunkResults)
                }
            }

            // A local record that keeps the tag and port next to the result for the leader scoring
            // pass.
            data class ProbePair(val tag: String, val port: Int?, val jsonResult: JSONObject)
            val liveProbes = mutableListOf<ProbePair>()

            // Every result, failed ones included, goes into vpn_protocol_probes; only ok results
            // become live and get ranked.
            for (result in probeResults) {
                val probe = result.first
                val probeJson = result.second
                val tag = probe.first
                val port = probe.third
                vpnProbes.put(probeJson)
                if (probeJson.optBoolean("ok", false)) {
                    // A live result without mbps counts as 0.0, which still beats the -1.0 start,
                    // so such a channel can become best at 0.0.
                    val mbps = probeJson.optDouble("mbps", 0.0)
                    liveProbes.add(ProbePair(tag, port, probeJson))

                    // yc- and mob-ru- channels count as RU. exit-, prg- and hel2- count as
                    // foreign. bestRuName always refers to the RU winner. With a strict ">", the
                    // first channel at equal speed wins.
                    if (tag.startsWith("mob-ru-") || tag.startsWith("yc-")) {
                        if (mbps > bestRU) {
                            bestRU = mbps
                            bestRuPort = port
                            bestRuName = tag
                        }
                    } else {
                        if (mbps > bestFR) {
                            bestFR = mbps
                            bestFrPort = port
                            bestFrName = tag
                        }
                    }
                }
            }

            // Лидер — живой канал с наибольшим баллом; на сотовой сети при пиковой скорости
            // ниже 2 Мбит/с балл учитывает TTFB.
            var bestScore = -1.0

            // The empty check avoids maxOf, which throws on an empty collection.
            val peakMbps = if (liveProbes.isEmpty()) 0.0
                           else liveProbes.maxOf { it.jsonResult.optDouble("mbps", 0.0) }
            val slowCellular = nSnap.isCellular() && peakMbps < 2.0

            for (pair in liveProbes) {
                val tag = pair.tag
                val port = pair.port
                val probeJson = pair.jsonResult
                val mbps = probeJson.optDouble("mbps", 0.0)
                // A missing TTFB defaults to 500 and is floored at 50 ms so the division cannot
                // blow up. Example on slow cellular: 1.0 Mbps at 200 ms scores 1.05*1000/200 =
                // 5.25, while 1.5 Mbps at 600 ms scores about 2.58, so the quicker first byte
                // wins. Otherwise the score is just mbps. The strict > keeps the first channel on
                // ties.
                val ttfb = probeJson.optLong("ttfb_ms", 500).coerceAtLeast(50L)
                val score = if (slowCellular) (0.05 + mbps) * 1000.0 / ttfb else mbps
                if (score > bestScore) {
                    bestScore = score
                    leaderName = tag
                    leaderMbps = mbps
                    leaderTtfbMs = ttfb
                    bestPort = port
                }
            }
        }

        report.put("vpn_protocol_probes", vpnProbes)

        // ── 5/5: сайты через лучший живой канал ─────────────────────────────
        logger("5/5 Проверка реальных сайтов (Google, YouTube, Telegram, IP выхода)...")
        val web = JSONObject()

        // Prefers the leader's port, then the best RU port, then the best foreign port. When none
        // is set, web_checks stays an empty object and the summary shows dashes.
        val viaPort = bestPort ?: bestRuPort ?: bestFrPort
        if (viaPort != null) {
            web.put("via_port", viaPort)
            web.put("exit_ip", ProbeUtils.checkExternalIp(viaPort))
            web.put("google_204", ProbeUtils.checkHttpViaProxy(viaPort, "https://www.google.com/generate_204"))
            web.put("youtube", ProbeUtils.checkHttpViaProxy(viaPort, "https://www.youtube.com/generate_204"))
            web.put("telegram", ProbeUtils.checkHttpViaProxy(viaPort, "https://telegram.org/"))

            // Скорость скачивания видео YouTube
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 11800))
            val ytVideo = ProbeUtils.measureDownload(proxy)
            web.put("youtube_video", ytVideo)

            // 4 потока параллельно с лучшего канала
            if (testType == "mobile_cellular") {
                // Runs only for the mobile_cellular test type. Four streams share one wall-clock
                // timer, so the rate is the total bytes over the whole elapsed time. Example:
                // 1,000,000 bytes in 2.0 s gives 8 Mbit / 2 = 4.0 Mbps. Elapsed is floored at 1
                // ms, and the result is rounded to one decimal via round(x*10)/10.
                val mobileStart = System.nanoTime()
                val multi = coroutineScope {
                    (1..4).map { id ->
                        async {
                            ProbeUtils.probeMobileParallel(id, viaPort)
                        }
                    }.awaitAll()
                }

                val bytesTotal = multi.sumOf { it.optLong("bytes_read", 0L) }
                val elapsed = (System.nanoTime() - mobileStart) / 1_000_000_000.0
                val aggMbps = (bytesTotal * 8.0 / 1_000_000.0) / elapsed.coerceAtLeast(0.001)
                val aggMbpsRounded = Math.round(aggMbps * 10.0) / 10.0

                val okStreams = multi.count { it.optBoolean("ok") }

                web.put("mobile_multistream_4x", JSONObject()
                    .put("ok_streams", okStreams)
                    .put("total_bytes", bytesTotal)
                    .put("agg_mbps", aggMbpsRounded)
                )
            }
        }
        report.put("web_checks", web)

        // ── clash_selectors, router_history, логи ─────
        if (state.connected) {
            // Re-reads the shared state so the report holds the active tag as it is after the
            // probes, overwriting the value written at the start.
            report.put("active_tag", AppStateHolder.sharedState.value.activeTag)
            val selObj = JSONObject()
            // Records the currently selected proxy for each of five fixed selector names.
            for (sel in listOf("vpn-auto", "tg-auto", "yt-auto", "udp-auto", "ai-auto")) {
                selObj.put(sel, ProbeUtils.getMihomoActiveProxy(sel))
            }
            report.put("clash_selectors", selObj)
        }
        report.put("router_history", JSONArray(ChannelManager.getRouterHistory()))
        report.put("singbox_logs_tail", JSONArray(ProbeUtils.getLogs("singbox")))
        report.put("xray_logs_tail", JSONArray(ProbeUtils.getLogs("xray")))

        // ── Сохранить JSON в очередь pending_diag и попытаться отправить ────────
        val jsonStr = report.toString(2)
        val fileName = "${System.currentTimeMillis()}_${testType}.json"
        val queueDir = File(appCtx.filesDir, "pending_diag")
        // Creates the queue directory on first use; writeText then replaces any file with the same
        // name.
        queueDir.mkdirs()
        val reportFile = File(queueDir, fileName)
        reportFile.writeText(jsonStr, Charsets.UTF_8)

        // The upload route follows the connected flag from the start-of-run snapshot. The flush
        // runs on the IO dispatcher because it does file and network work, and it yields a
        // sent/remaining pair.
        val viaTunnel = state.connected
        val flushResult = withContext(Dispatchers.IO) {
            PendingDiagnosticsUploader(appCtx, viaTunnel).flush()
        }

        // ── Сводка AppState ─────────────────────────
        return finishChecks(
            flushResult, directResult, web,
            leaderName, leaderMbps, leaderTtfbMs,
            bestRuName, bestRU, bestFrName, bestFR,
            foreignVpnDetected, state, nSnap
        )
    }

    /**
     * Only formats results, apart from one state update. It builds a delivery label, a multi-line
     * network summary, a warning sentence string and five DiagStep rows, pushes the warnings and
     * steps to shared state, and returns the outcome.
     */
    private fun finishChecks(
        flushResult: Pair<Int, Int>, directResult: JSONObject, web: JSONObject,
        leaderName: String, leaderMbps: Double, leaderTtfbMs: Long,
        bestRuName: String, bestRU: Double,
        bestFrName: String, bestFR: Double,
        foreignVpnDetected: Boolean,
        state: VpnStateSnapshot, nSnap: NetworkEnvInfo
    ): DiagRunOutcome {
        val (sent, remaining) = flushResult
        // Example: sent 2 and remaining 0 gives the done label; sent 1 and remaining 3 gives the
        // partial label; sent 0 always gives the queued label, even when remaining is 0.
        val deliveryLabel = when {
            sent > 0 && remaining == 0 -> "Готово! Отчёт отправлен на сервер ($sent шт.)"
            sent > 0 && remaining > 0 -> "Отправлено: $sent, осталось в очереди: $remaining"
            else -> "Сеть режет прямую отправку — сохранено в очередь ($remaining). Уйдёт сам при Wi-Fi!"
        }

        val blockedTxt = "блок/ошибка"
        val directTxt = if (directResult.optBoolean("ok")) "${directResult.optDouble("mbps")} Mbps" else blockedTxt
        // Three-way: the winner and its speed if the group had a live channel, "none alive" if
        // connected, otherwise "VPN off". Speeds stay -1.0 whenever stage 4 was skipped.
        val bestRuTxt = if (bestRU >= 0.0) "$bestRuName ($bestRU Mbps)" else if (state.connected) "нет живых" else "VPN выкл."
        val bestFrTxt = if (bestFR >= 0.0) "$bestFrName ($bestFR Mbps)" else if (state.connected) "нет живых" else "VPN выкл."
        // A missing exit_ip object or a blank body both show as a dash.
        val webExitIp = web.optJSONObject("exit_ip")?.optString("body", "—")
            .let { if (it.isNullOrBlank()) "—" else it }
        // A missing check shows a dash, an ok check its ms, anything else "fail".
        val webGoogleVal = web.optJSONObject("google_204")
            ?.let { if (it.optBoolean("ok")) "${it.optLong("ms")} ms" else "fail" } ?: "—"
        val webYtVal = web.optJSONObject("youtube")
            ?.let { if (it.optBoolean("ok")) "${it.optLong("ms")} ms" else "fail" } ?: "—"

        val main = buildString {
            append("Сеть: ${nSnap.describe()} • IPv6: ${if (nSnap.hasIpv6) "да" else "нет"} • CGNAT: ${if (nSnap.cgnatDetected) "да" else "нет"}\n")
            if (foreignVpnDetected) append("Внимание: обнаружен сторонний VPN/прокси (SYN <10 ms)\n")
            if (nSnap.privateDnsActive) {
                val dnsSrv = nSnap.privateDnsServer
                append("Private DNS: ${if (dnsSrv.isNullOrBlank()) "Авто" else dnsSrv}\n")
            }
            append("Без VPN (Хельсинки): $directTxt\n")
            append("Лучший Direct: $bestFrTxt\n")
            append("Лучший RU-Mesh: $bestRuTxt\n")
            if (leaderName.isNotBlank()) append("Лидер теста: $leaderName ($leaderMbps Mbps, $leaderTtfbMs ms)\n")
            append("Выход IP: $webExitIp • Google: $webGoogleVal • YouTube: $webYtVal")
        }

        val warn = buildString {
            if (!state.connected) append("Внимание: защита NetShield выключена — включите VPN перед запуском теста. ")
            if (foreignVpnDetected) append("Обнаружен сторонний VPN/прокси (SYN <10 мс) — отключите его для точного теста. ")
            // The RU fallback sentence appears only when the direct download failed and the best
            // RU speed is above zero. Otherwise a foreign speed above zero gives the direct-exit
            // sentence, even when the direct download failed.
            if (!directResult.optBoolean("ok") && bestRU > 0.0) {
                append("Прямой маршрут до зарубежных серверов ограничен, резервный канал через Яндекс Облако / RU-мост работает (${"%.1f".format(bestRU)} Мбит/с). ")
            } else if (bestFR > 0.0) {
                append("Прямой выход работает отлично (${"%.1f".format(bestFR)} Мбит/с). ")
            }
            if (leaderName.isNotBlank()) {
                append("Рекомендуемый канал: $leaderName (${"%.1f".format(leaderMbps)} Мбит/с). ")
            }
            val tgObj = web.optJSONObject("telegram")
            if (tgObj?.optBoolean("ok") == true && web.optJSONObject("youtube")?.optBoolean("ok") == true) {
                append("Telegram и YouTube доступны.")
            }
        }

        // The net row is always ok. The Telegram and YouTube rows are ok on a successful check,
        // fail if the VPN was connected, and warn otherwise. The leader row is ok only for a
        // positive speed.
        val finalSteps = listOf(
            DiagStep("net", "Сеть (${nSnap.describe()})", "ok"),
            DiagStep("mirror", "Прямой Exit", if (directResult.optBoolean("ok")) "ok" else "warn"),
            DiagStep("tg", "Telegram через VPN",
                when {
                    web.optJSONObject("telegram")?.optBoolean("ok") == true -> "ok"
                    state.connected -> "fail"
                    else -> "warn"
                }
            ),
            DiagStep("yt", "YouTube через VPN",
                when {
                    web.optJSONObject("youtube")?.optBoolean("ok") == true -> "ok"
                    state.connected -> "fail"
                    else -> "warn"
                }
            ),
            DiagStep("proto",
                "Лидер: ${leaderName.ifBlank { "—" }}",
                if (leaderMbps > 0) "ok" else "warn")
        )
        // Publishes the warning text and steps to the shared state observed by the UI.
        AppStateHolder.updateState(StatusUpdate(warn, 1, finalSteps))

        // leaderMbps stays -1.0 when no leader was found, so it is mapped to 0.0 here.
        return DiagRunOutcome(
            deliveryLabel,
            main,
            leaderName,
            if (leaderMbps > 0) leaderMbps else 0.0,
            leaderTtfbMs
        )
    }

    /**
     * Called from invoke's finally. Clearing busy lets the next invoke pass compareAndSet, and the
     * positional copy resets the shared state fields; its arguments must follow copy's parameter
     * order.
     */
    private fun finishRun() {
        ProbeUtils.busy.set(false)
        AppStateHolder.updateState { VpnStateSnapshot.copy(it, false, false, null, null, null, null, null, null, null, 0.0, 0L, 0L, 0L, 0L, 0L, null, null, false, false, null, null, null, false, 0, null, null, null, null, 0L, false, false, null, null, false, null, false, false, 0, 0, 0L, 0L, -8388609, 4095) }
    }
}

/**
 * One of the four parallel download streams of the cellular test: fetches /probe/64k through the
 * local HTTP proxy on [port], like the channel probes. The result carries ok and bytes_read.
 */
private fun ProbeUtils.probeMobileParallel(id: Int, port: Int): JSONObject =
    probeEndpoint("stream-$id", "Поток $id", port, "/probe/64k", 3500, 6000)
