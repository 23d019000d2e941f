/*
 * Closed set of three constants, declared in the order STARTUP, MANUAL, BACKGROUND.
 */
package com.obnemex.app;

public enum LaunchTrigger {
    STARTUP,
    MANUAL,
    BACKGROUND
}
