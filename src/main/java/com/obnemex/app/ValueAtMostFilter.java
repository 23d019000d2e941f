/*
 * Keeps a map entry when its numeric value is at most maxBytes: with a limit of 100, a value of
 * 100 passes and 101 fails.
 */
package com.obnemex.app;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class ValueAtMostFilter implements Function1 {
    public final long maxBytes;

    public ValueAtMostFilter(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public final Object invoke(Object entry) {
        return ((Number) ((Map.Entry) entry).getValue()).longValue() <= maxBytes;
    }
}
