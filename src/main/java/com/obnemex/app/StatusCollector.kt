/*
 * Runs four reachability checks concurrently in the caller's coroutine scope and turns their
 * results, together with the current network info, into five diagnostic steps. The steps are
 * pushed into AppStateHolder before they are returned. The proxy for the checks depends on the
 * connected flag read from shared state when collect starts.
 */
package com.obnemex.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Runs the status diagnostics and publishes the resulting steps to the shared app state.
 */
class StatusCollector(private val context: Context) {

    suspend fun CoroutineScope.collect(): List<DiagStep> {
        val info = NetworkInfoProvider.current(context)
        val connected = AppStateHolder.sharedState.value.connected
        val proxy = if (connected) Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 11800)) else Proxy.NO_PROXY
        val internetOk = info.transportType != "offline"

        // Fire all checks in parallel
        val serverDef = async { (ServerReachabilityProbe(2, null) as suspend CoroutineScope.() -> Boolean).invoke(this) }
        val youtubeDef = async { (ProxyReachabilityCheck(connected, proxy, null) as suspend CoroutineScope.() -> Boolean).invoke(this) }
        val telegramDef = async { (TelegramReachabilityCheck(proxy, null) as suspend CoroutineScope.() -> Boolean).invoke(this) }
        val instaDef = async { ProxyConnectivityCheck(proxy) }

        // Awaiting one after another still lets all four run together, because each was started
        // with async before any await.
        val server = serverDef.await()
        val youtube = youtubeDef.await()
        val telegram = telegramDef.await()
        val insta = instaDef.await()

        // A failed YouTube or Instagram check shows fail only while connected and warn otherwise,
        // and the server step never reports fail.
        val steps = listOf(
            DiagStep("internet", "Интернет", if (internetOk) "ok" else "fail", info.describe()),
            DiagStep("server", "Сервер", if (server) "ok" else "warn", ""),
            DiagStep("youtube", "YouTube 4K", if (youtube) "ok" else if (connected) "fail" else "warn", ""),
            DiagStep("telegram", "Telegram", if (telegram) "ok" else "fail", ""),
            DiagStep("insta_ai", "Instagram / AI", if (insta) "ok" else if (connected) "fail" else "warn", ""),
        )

        // Store the result in state
        AppStateHolder.updateState(StateReducer(5, steps))
        return steps
    }
}
