/*
 * Runs ProxyReachabilityProbe within 1400 ms, returning its result, or 0 if time runs out.
 */
package com.obnemex.app

import java.net.Proxy
import kotlinx.coroutines.withTimeoutOrNull

class DelayedProbe(private val url: String, private val proxy: Proxy) {
    suspend operator fun invoke(): Int {
        return withTimeoutOrNull(1400) {
            ProxyReachabilityProbe(url, proxy).invoke()
        } ?: 0
    }
}
