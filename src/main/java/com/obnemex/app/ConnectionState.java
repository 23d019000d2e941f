package com.obnemex.app;

/**
 * State shown by the power dial.
 */
public enum ConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED
}
