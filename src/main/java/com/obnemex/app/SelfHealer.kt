/*
 * Reacts to a failure for a host and traffic kind by closing matching live connections, and also
 * flushing connections and DNS for video. After two failures of one key within 30 seconds, it puts
 * the current transport on a five-minute cooldown and runs a failover probe, returning whether a
 * switch happened.
 */
package com.obnemex.app

suspend fun SelfHealer(
    owner: ChannelManager,
    host: String,
    traffic: TrafficKind,
    now: Long
): Boolean {
    val state = AppStateHolder.sharedState.value
    // Healing is skipped while a probe round, probe, diagnostic or busy flag is set.
    if (owner.roundLock.isActive() || state.probeInProgress || state.diagRunning || ProbeUtils.busy.get()) {
        return false
    }
    if (ChannelManager.isExcluded(host)) {
        return false
    }
    val flow = owner.fetchConnections()
    if (flow != null && host != "unknown") {
        // Matches the host itself or any subdomain: for example.com it closes cdn.example.com but
        // not badexample.com.
        flow.connections.filterIsInstance<ClashConnectionInfo>()
            .filter { it.host.equals(host, ignoreCase = true) || it.host.endsWith(".$host", true) }
            .forEach { c -> owner.closeConnection(c.id) }
    }
    if (traffic == TrafficKind.MEDIA_VIDEO) {
        owner.flushConnectionsAndDns()
    }
    val key = "${traffic.key}:$host"
    // Switch only after a second failure for the same key within 30 seconds.
    val gate =
        synchronized(owner.pendingSelections) {
            val deque = owner.pendingSelections.getOrPut(key) { ArrayDeque() }
            while (deque.isNotEmpty() && now - deque.first() > 30000) {
                deque.removeFirst()
            }
            deque.addLast(now)
            if (deque.size >= 2) {
                deque.clear()
                true
            } else {
                false
            }
        }
    if (!gate) {
        return false
    }
    val current = owner.activeTag
    if (!current.isBlank()) {
        owner.cooldownUntil[current] = now + 300000L
    }
    val switched = owner.failoverProbe()
    ChannelManager.log("selfHealL2($key, ban5m=$current, switched=$switched)")
    return switched
}
