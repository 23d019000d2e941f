/*
 * Builds the per-start configs for three local processes and returns what it wrote, along with the
 * channel list and the chosen default channel. generate loads the routing policy and turns
 * CHANNELS into TransportSpecs. It picks the default channel, then writes singbox.json, xray.json
 * and tproxy.yaml into filesDir/avpn, replacing any earlier copies. Traffic flows from the TUN
 * device through hev-socks5-tunnel into sing-box's mixed port. sing-box either sends it out
 * directly or, for the two xray channels, hands it to xray's local SOCKS ports. generate reads the
 * shared clashSecret and lowDataMode, so reset has to run before those flags are set and before
 * generate is called.
 */
package com.obnemex.app

import android.content.Context
import app.vpn.util.VpnUtils
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the three config files of a core start and lists the channels they open:
 * - sing-box: the mixed SOCKS/HTTP port 11800, one local HTTP port per channel (inbound "probe-<tag>", routed to that
 *   channel only), one outbound per channel, the selector groups the router switches through the clash API
 *   (vpn-auto, udp-auto, tg-auto, yt-auto, ai-auto, prg-standby, prg-standby-udp), route rules from the settings and the
 *   routing policy, and the clash API on 127.0.0.1:19090 with [clashSecret];
 * - xray: the two RU relay links of the settings (XHTTP and REALITY Vision) behind SOCKS ports 11826 and 11832, which
 *   sing-box's mob-ru-xhttp and mob-ru-vision channels use;
 * - hev-socks5-tunnel: the TUN addresses and the SOCKS port it feeds.
 */
object ConfigGenerator {
    /** Set from the low_data_mode preferences before each generation: video domains are blocked while on. */
    @JvmField @Volatile var lowDataMode = false
    @JvmField @Volatile var lowDataAutoOnYc = true

    /** Bearer secret of the core's clash API; [reset] makes a new one for each start. */
    @JvmField @Volatile var clashSecret = newSecret()

    /**
     * Serves as both the sing-box mixed inbound and the socks5 port in tproxy.yaml, so TUN traffic
     * enters sing-box here.
     */
    private const val MIXED_PORT = 11800
    /**
     * Each group becomes a selector whose members are every channel tag plus prg-standby, or
     * prg-standby-udp for udp-auto. tg-auto also gets tg-emergency when the policy has a fallback.
     */
    private val GROUPS = listOf("vpn-auto", "udp-auto", "tg-auto", "yt-auto", "ai-auto")

    // The channels (tag, name, local HTTP port), as NetworkDiagnosticsJob lists them.
    private val CHANNELS = listOf(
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
        Triple("mob-ru-shadowtls", "RU-Mesh ShadowTLS (MSK vk.com)", 11816),
    )

    // The two channels xray carries, by its local SOCKS port.
    private val XRAY_PORTS = mapOf("mob-ru-xhttp" to 11826, "mob-ru-vision" to 11832)

    // Blocked when adblockEnabled is set.
    private val AD_DOMAINS = listOf("doubleclick.net", "googlesyndication.com", "googleadservices.com", "an.yandex.ru", "yandexadexchange.net")

    /**
     * A UUID string has 36 characters; removing its four hyphens leaves 32 hex characters.
     */
    private fun newSecret() = UUID.randomUUID().toString().replace("-", "")

    /** Clears the per-start state: a new API secret, low data mode off until the caller sets it. */
    @JvmStatic
    fun reset() {
        // generate writes the current clashSecret into singbox.json, so this must run first.
        // Otherwise the core and clashSecret would hold different secrets.
        clashSecret = newSecret()
        // A caller that wants low data mode has to set it after reset, because this clears it.
        lowDataMode = false
        lowDataAutoOnYc = true
    }

    /**
     * groupKey picks the remembered-winner preference for the current network. portOverrides
     * replace the remote port per tag in both sing-box and xray. allVpnBlocked points the groups'
     * defaults and the route's final outbound at prg-standby.
     */
    @JvmStatic
    fun generate(
        ctx: Context,
        settings: RelaySettings,
        isCellular: Boolean,
        dnsServers: List<String>,
        groupKey: String,
        tlsFragment: Boolean,
        portOverrides: Map<String, Int>,
        allVpnBlocked: Boolean,
    ): GeneratedFiles {
        val dir = File(ctx.filesDir, "avpn").apply { mkdirs() }
        val policy = ConfigFetcher.loadRoutingPolicy(ctx)
        // Each channel's protocol comes from substrings of its tag, and its LTE flag from
        // ChannelManager.isLteTag.
        val transports = ArrayList(CHANNELS.map { (tag, name, port) ->
            TransportSpec(tag, name, protocolOf(tag), port, ChannelManager.isLteTag(tag))
        })
        val tags = transports.map { it.tag }
        val prefs = ctx.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE)
        // The two preference keys are checked in order, and a missing value reads as "", which
        // matches no tag. For example, on cellular with no pin and no remembered winner, the
        // default is the first "mob-ru-" tag in CHANNELS order, mob-ru-xhttp; on Wi-Fi it is
        // exit-tuic.
        val remembered = listOf("last_winner_net_$groupKey", if (isCellular) "last_winner_mobile" else "last_winner_wifi")
            .map { prefs.getString(it, "") ?: "" }
        // A pinned node comes first, then the winner remembered for this network, then the transport's first choice.
        val defaultTag = tags.firstOrNull { settings.pinnedServer != null && VpnUtils.nodeIdFromTag(it) == settings.pinnedServer }
            ?: remembered.firstOrNull { it in tags }
            ?: tags.first { it.startsWith(if (isCellular) "mob-ru-" else "exit-") }
        // This is null when the policy has none, and it is returned unchanged in GeneratedFiles.
        val fallback = policy.emergencyTgFallback

        val singbox = File(dir, "singbox.json")
        singbox.writeText(singboxConfig(ctx, settings, transports, dnsServers, defaultTag, tlsFragment, portOverrides, allVpnBlocked, policy).toString(2))
        val xray = File(dir, "xray.json")
        xray.writeText(xrayConfig(settings, portOverrides).toString(2))
        val tproxy = File(dir, "tproxy.yaml")
        // The TUN device uses MTU 1280 and fixed IPv4/IPv6 addresses, and forwards TCP and UDP to
        // the sing-box mixed port on loopback.
        tproxy.writeText(
            "tunnel:\n  name: tun0\n  mtu: 1280\n  ipv4: 10.0.0.2\n  ipv6: 'fd00:10:0:2::2'\n" +
                "socks5:\n  port: $MIXED_PORT\n  address: 127.0.0.1\n  udp: 'udp'\n" +
                "misc:\n  task-stack-size: 24576\n  log-level: warn\n",
        )
        ProbeUtils.appendLog("singbox", "[config] ${transports.size} channels, default=$defaultTag, tlsFrag=$tlsFragment, allBlocked=$allVpnBlocked, lowData=$lowDataMode")
        return GeneratedFiles(singbox, xray, tproxy, transports, defaultTag, fallback)
    }

    /**
     * The first matching substring wins, so the order matters. For example, "yc-xhttp-burst" gives
     * xhttp, "yc-caddy-ws" gives ws through "-ws", and "prg-reality", matching nothing, gives
     * vless.
     */
    private fun protocolOf(tag: String) = when {
        "tuic" in tag -> "tuic"
        "hy2" in tag -> "hysteria2"
        "shadowtls" in tag -> "shadowtls"
        "xhttp" in tag -> "xhttp"
        "grpc" in tag -> "grpc"
        "httpupgrade" in tag -> "httpupgrade"
        "-ws" in tag -> "ws"
        else -> "vless"
    }

    private fun singboxConfig(
        ctx: Context,
        settings: RelaySettings,
        transports: List<TransportSpec>,
        dnsServers: List<String>,
        defaultTag: String,
        tlsFragment: Boolean,
        portOverrides: Map<String, Int>,
        allVpnBlocked: Boolean,
        policy: RoutingPolicy,
    ): JSONObject {
        // This is "" when there is no profile, no exit object or no ip. In that case exit-
        // channels fall back like the others.
        val profileExit = ConfigFetcher.loadDynamicProfile(ctx)?.optJSONObject("exit")?.optString("ip", "").orEmpty()
        val entryHost = ConfigFetcher.loadLease(ctx, null)?.optString("entry_host", "").orEmpty()
        val tags = transports.map { it.tag }
        val inbounds = JSONArray().put(JSONObject().put("type", "mixed").put("tag", "mixed-in").put("listen", "127.0.0.1").put("listen_port", MIXED_PORT))
        val outbounds = JSONArray()
        val rules = JSONArray()
        for (t in transports) {
            // Every channel gets its own loopback HTTP inbound, and a rule that sends that inbound
            // only to its outbound. Because these rules are added first, they come before every
            // domain rule below.
            inbounds.put(JSONObject().put("type", "http").put("tag", "probe-${t.tag}").put("listen", "127.0.0.1").put("listen_port", t.localHttpPort))
            rules.put(JSONObject().put("inbound", JSONArray().put("probe-${t.tag}")).put("outbound", t.tag))
            val xrayPort = XRAY_PORTS[t.tag]
            // xray channels become plain SOCKS outbounds to xray's loopback port. Their remote
            // port, host and REALITY settings live only in xrayConfig.
            if (xrayPort != null) {
                outbounds.put(JSONObject().put("type", "socks").put("tag", t.tag).put("server", "127.0.0.1").put("server_port", xrayPort))
                continue
            }
            // exit- channels use the profile's exit IP when it is set. Every other channel uses
            // the lease's entry_host, or settings.ruHost when that is blank.
            val host = if (t.tag.startsWith("exit-") && profileExit.isNotBlank()) profileExit else entryHost.ifBlank { settings.ruHost }
            // The SNI is the first lowercase token ending in .ru or .com in the display name, so
            // "(HEL2 name.ru)" gives "name.ru". Names without one, such as those ending "(TLS
            // 1.3)", use settings.ruSni.
            val sni = Regex("[a-z0-9-]+\\.(ru|com)").find(t.displayName)?.value ?: settings.ruSni
            // grpc, ws, httpupgrade, xhttp and plain vless channels all become vless outbounds;
            // only the transport block below tells them apart.
            val type = when (t.protocol) { "tuic", "hysteria2", "shadowtls" -> t.protocol; else -> "vless" }
            val out = JSONObject().put("type", type).put("tag", t.tag).put("server", host).put("server_port", portOverrides[t.tag] ?: 443)
            // vless and tuic take ruUuid as their uuid, while hysteria2 and shadowtls take the
            // same value as their password.
            if (type == "vless" || type == "tuic") out.put("uuid", settings.ruUuid) else out.put("password", settings.ruUuid)
            if (t.protocol in listOf("grpc", "ws", "httpupgrade", "xhttp")) {
                // xhttp maps to sing-box's "http" transport type, and every transport shares
                // settings.ruPath.
                out.put("transport", JSONObject().put("type", if (t.protocol == "xhttp") "http" else t.protocol).put("path", settings.ruPath))
            }
            // TLS is enabled on every outbound built here. tlsFragment sets the fragment flag on
            // all of them at once.
            out.put("tls", JSONObject().put("enabled", true).put("server_name", sni).put("fragment", tlsFragment))
            outbounds.put(out)
        }
        val prg = tags.filter { it.startsWith("prg-") }
        val standby = if (allVpnBlocked) "prg-standby" else defaultTag
        val fallback = policy.emergencyTgFallback
        for (group in GROUPS) {
            // Each group gets a fresh array, so adding tg-emergency to tg-auto does not affect the
            // other groups.
            val members = JSONArray(tags).put(if (group == "udp-auto") "prg-standby-udp" else "prg-standby")
            if (group == "tg-auto" && fallback != null) members.put("tg-emergency")
            outbounds.put(selector(group, members, standby))
        }
        // With the current CHANNELS order, prg lists prg-reality, prg-shadowtls and prg-hy2, so
        // prg-reality is the default.
        outbounds.put(selector("prg-standby", JSONArray(prg), prg.first()))
        // Only tags actually present are kept: with the current channels that is just prg-hy2. If
        // neither is present, every prg- tag is used instead.
        outbounds.put(selector("prg-standby-udp", JSONArray(listOf("prg-hy2", "prg-tuic").filter { it in tags }.ifEmpty { prg }), "prg-hy2"))
        if (fallback != null) {
            // A fallback type of "http" gives an HTTP outbound; any other type gives a SOCKS
            // outbound.
            outbounds.put(
                JSONObject().put("type", if (fallback.type == "http") "http" else "socks").put("tag", "tg-emergency")
                    .put("server", fallback.host).put("server_port", fallback.port)
                    .put("username", fallback.username).put("password", fallback.password),
            )
        }
        // These are the targets of the direct and block rules below.
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
        outbounds.put(JSONObject().put("type", "block").put("tag", "block"))

        val classes = policy.classDomains
        // This is empty when the class is absent or not stored as a list.
        fun domains(kind: TrafficKind) = JSONArray((classes[kind] as? List<*>).orEmpty())
        // This rule sits ahead of the yt-auto rule, so while low data mode is on, video domains
        // are blocked instead of routed.
        if (lowDataMode) rules.put(JSONObject().put("domain_suffix", domains(TrafficKind.MEDIA_VIDEO)).put("outbound", "block"))
        if (settings.adblockEnabled) rules.put(JSONObject().put("domain_suffix", JSONArray(AD_DOMAINS)).put("outbound", "block"))
        // Because the user's domains come before the class rules, a domain in both goes to
        // vpn-auto.
        if (settings.customVpnDomains.isNotEmpty()) rules.put(JSONObject().put("domain_suffix", JSONArray(settings.customVpnDomains)).put("outbound", "vpn-auto"))
        rules.put(JSONObject().put("domain_suffix", domains(TrafficKind.MEDIA_VIDEO)).put("outbound", "yt-auto"))
        rules.put(JSONObject().put("domain_suffix", domains(TrafficKind.REALTIME_TCP)).put("outbound", "tg-auto"))
        rules.put(JSONObject().put("domain_suffix", domains(TrafficKind.REALTIME_UDP)).put("outbound", "udp-auto"))
        // The policy's aiCleanIpPin entries are matched as domain suffixes.
        rules.put(JSONObject().put("domain_suffix", JSONArray(policy.aiCleanIpPin.orEmpty())).put("outbound", "ai-auto"))
        rules.put(JSONObject().put("domain_suffix", domains(TrafficKind.WEB_BLOCKED)).put("outbound", "vpn-auto"))
        // Split routing: Russian sites go direct in the SMART_RU and RU_CIS_BYPASS modes.
        val domestic = JSONArray(policy.acceptedSnis.orEmpty() + (classes[TrafficKind.DIRECT_RU] as? List<*>).orEmpty())
        // domestic is always built because the DNS rule needs it. The direct routing rule is added
        // only when split routing is on and one of these two modes is selected.
        if (settings.splitEnabled && (settings.routingMode == RoutingMode.SMART_RU || settings.routingMode == RoutingMode.RU_CIS_BYPASS)) {
            rules.put(JSONObject().put("domain_suffix", JSONArray(listOf("ru", "su", "xn--p1ai")).also { for (i in 0 until domestic.length()) it.put(domestic.get(i)) }).put("outbound", "direct"))
        }
        // This catch-all for UDP comes after every domain rule. TCP traffic that matches nothing
        // falls to the route's final outbound.
        rules.put(JSONObject().put("network", "udp").put("outbound", "udp-auto"))

        // The remote resolver goes through vpn-auto and falls back to a public DoH URL when
        // customDnsUrl is blank. Domestic domains always resolve through the first system server,
        // or "local" when there is none, whether or not split routing is on.
        val dns = JSONObject()
            .put("servers", JSONArray()
                .put(JSONObject().put("tag", "remote").put("address", settings.customDnsUrl.ifBlank { "https://1.1.1.1/dns-query" }).put("detour", "vpn-auto"))
                .put(JSONObject().put("tag", "local").put("address", dnsServers.firstOrNull() ?: "local").put("detour", "direct")))
            .put("rules", JSONArray().put(JSONObject().put("domain_suffix", domestic).put("server", "local")))
            .put("final", "remote")
        return JSONObject()
            .put("log", JSONObject().put("level", "info").put("timestamp", false))
            .put("dns", dns)
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("route", JSONObject().put("rules", rules).put("final", if (allVpnBlocked) "prg-standby" else "vpn-auto"))
            .put("experimental", JSONObject().put("clash_api", JSONObject().put("external_controller", "127.0.0.1:19090").put("secret", clashSecret)))
    }

    /**
     * The default has to be one of the members for the selector to start on it.
     */
    private fun selector(tag: String, members: JSONArray, default: String) =
        JSONObject().put("type", "selector").put("tag", tag).put("outbounds", members).put("default", default)

    private fun xrayConfig(settings: RelaySettings, portOverrides: Map<String, Int>): JSONObject {
        val inbounds = JSONArray()
        val outbounds = JSONArray()
        val rules = JSONArray()
        // Each XRAY_PORTS entry produces a loopback SOCKS inbound, a VLESS REALITY outbound, and a
        // rule joining the two.
        for ((tag, localPort) in XRAY_PORTS) {
            val vision = tag == "mob-ru-vision"
            // An override wins. Otherwise the remote port is visionPort for mob-ru-vision and
            // xhttpPort for mob-ru-xhttp.
            val port = portOverrides[tag] ?: if (vision) settings.visionPort else settings.xhttpPort
            inbounds.put(JSONObject().put("tag", "$tag-in").put("listen", "127.0.0.1").put("port", localPort).put("protocol", "socks")
                .put("settings", JSONObject().put("udp", true)))
            val user = JSONObject().put("id", settings.ruUuid).put("encryption", "none")
            if (vision) user.put("flow", "xtls-rprx-vision")
            // Vision runs over raw TCP with the xtls-rprx-vision flow, while the other channel
            // runs over xhttp with settings.ruPath. Both use REALITY with the settings' key, short
            // ID and SNI.
            val stream = JSONObject().put("network", if (vision) "tcp" else "xhttp").put("security", "reality")
                .put("realitySettings", JSONObject().put("serverName", settings.ruSni).put("publicKey", settings.ruPublicKey)
                    .put("shortId", settings.ruShortId).put("fingerprint", "chrome"))
            if (!vision) stream.put("xhttpSettings", JSONObject().put("path", settings.ruPath))
            outbounds.put(JSONObject().put("tag", tag).put("protocol", "vless").put("streamSettings", stream)
                .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", settings.ruHost).put("port", port)
                    .put("users", JSONArray().put(user))))))
            rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("$tag-in")).put("outboundTag", tag))
        }
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("rules", rules))
    }
}
