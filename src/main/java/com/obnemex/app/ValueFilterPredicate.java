package com.obnemex.app;

import java.util.function.Predicate;

public final class ValueFilterPredicate implements Predicate {
    public final Q0.l_2 predicate;

    public ValueFilterPredicate(ValueAtMostFilter predicate) {
        this.predicate = predicate;
    }

    @Override
    public final boolean test(Object obj) {
        return (Boolean) predicate.f(obj);
    }
}
