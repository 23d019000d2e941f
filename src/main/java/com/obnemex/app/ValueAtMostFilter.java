package com.obnemex.app;

import java.util.Map;

public final class ValueAtMostFilter implements Q0.l_2 {
    public final long maxBytes;

    public ValueAtMostFilter(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public final Object f(Object entry) {
        return ((Number) ((Map.Entry) entry).getValue()).longValue() <= maxBytes;
    }
}
