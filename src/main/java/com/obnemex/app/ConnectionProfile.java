package com.obnemex.app;

/**
 * Probe profile for the current network. id is the value sent with ACTION_SET_PROFILE and shown
 * in diagnostics; policy names the ranking rule. MOBILE_* prefer mesh channels, *_LOW_PING rank
 * by latency first instead of by score.
 */
public enum ConnectionProfile {
    STANDARD_SPEED("standard_speed", "speed", false, false),
    STANDARD_LOW_PING("standard_low_ping", "low_ping", false, true),
    MOBILE_SPEED("mobile_speed", "speed", true, false),
    MOBILE_LOW_PING("mobile_low_ping", "low_ping", true, true);

    public final String id;
    public final String policy;
    public final boolean prefersMesh;
    public final boolean latencyFirst;

    ConnectionProfile(String id, String policy, boolean prefersMesh, boolean latencyFirst) {
        this.id = id;
        this.policy = policy;
        this.prefersMesh = prefersMesh;
        this.latencyFirst = latencyFirst;
    }
}
