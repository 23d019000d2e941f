/*
 * Fixed set of five recovery reasons; ordinals follow declaration order, with MANUAL first.
 */
package com.obnemex.app;

public enum RecoveryReason {
    MANUAL,
    DEAD_CHANNEL,
    INITIAL,
    BACKGROUND_OPTIMIZE,
    DEGRADED_ALIVE
}
