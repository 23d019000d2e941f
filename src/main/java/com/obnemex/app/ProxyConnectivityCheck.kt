package com.obnemex.app

import java.net.Proxy

/**
 * The "Instagram / AI" row of the status check: true when instagram.com answers 2xx/3xx through
 * [proxy], like TelegramReachabilityCheck does for api.telegram.org.
 */
fun ProxyConnectivityCheck(proxy: Proxy): Boolean =
    ProbeUtils.fetchPageStatus("https://www.instagram.com/", proxy).optBoolean("ok")
