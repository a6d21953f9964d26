// Stands in for the host RDF database server: small functional helpers.
package com.selrobex.common.base;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public final class Functional {

    private Functional() {
    }

    /**
     * A combiner for sequential reductions, where it is never called.
     */
    public static <T> BinaryOperator<T> throwingCombiner() {
        return (a, b) -> {
            throw new UnsupportedOperationException("combiner of a sequential reduction");
        };
    }

    public static <T> Predicate<T> negate(Predicate<T> thePredicate) {
        return thePredicate.negate();
    }

    public static <K, V> Consumer<Map.Entry<K, V>> mapEntryBiConsumer(BiConsumer<? super K, ? super V> theConsumer) {
        return e -> theConsumer.accept(e.getKey(), e.getValue());
    }

    public static <K, V, R> Function<Map.Entry<K, V>, R> mapEntryBiFunction(BiFunction<? super K, ? super V, ? extends R> theFunction) {
        return e -> theFunction.apply(e.getKey(), e.getValue());
    }

    /**
     * f after g: x -> f(g(x)).
     */
    public static <A, B, C> Function<A, C> compose(Function<? super B, ? extends C> f, Function<? super A, ? extends B> g) {
        return x -> f.apply(g.apply(x));
    }

    /**
     * Applies the partial function and keeps the argument where it gives null.
     */
    public static <T> UnaryOperator<T> wrapPartialWithIdentity(Function<? super T, ? extends T> thePartial) {
        return x -> {
            T aResult = thePartial.apply(x);
            return aResult == null ? x : aResult;
        };
    }
}
