/*
 * Wraps a ValueAtMostFilter as a java.util.function.Predicate and unboxes its Boolean result, so
 * it can go wherever Java expects a Predicate.
 */
package com.obnemex.app;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

public final class ValueFilterPredicate implements Predicate {
    public final Function1 predicate;

    public ValueFilterPredicate(ValueAtMostFilter predicate) {
        this.predicate = predicate;
    }

    @Override
    public final boolean test(Object obj) {
        return (Boolean) predicate.invoke(obj);
    }
}
