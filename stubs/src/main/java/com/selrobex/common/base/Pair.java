// Stands in for the host RDF database server: an immutable pair of values.
package com.selrobex.common.base;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collector;

public final class Pair<A, B> {

    public final A first;

    public final B second;

    private Pair(A theFirst, B theSecond) {
        first = theFirst;
        second = theSecond;
    }

    public static <A, B> Pair<A, B> create(A theFirst, B theSecond) {
        return new Pair<>(theFirst, theSecond);
    }

    /**
     * (a, f(a))
     */
    public static <A, B> Pair<A, B> createFromFirst(A theFirst, Function<? super A, ? extends B> f) {
        return new Pair<>(theFirst, f.apply(theFirst));
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    public static <A, B, R> Function<Pair<A, B>, R> pairBiFunction(BiFunction<? super A, ? super B, ? extends R> f) {
        return p -> f.apply(p.first, p.second);
    }

    public static <A, B> Consumer<Pair<A, B>> pairBiConsumer(BiConsumer<? super A, ? super B> f) {
        return p -> f.accept(p.first, p.second);
    }

    public static <A, B, C> Function<Pair<A, C>, Pair<B, C>> liftOverFirst(Function<? super A, ? extends B> f) {
        return p -> create(f.apply(p.first), p.second);
    }

    public static <A, B, C> Function<Pair<A, B>, Pair<A, C>> liftOverSecond(Function<? super B, ? extends C> f) {
        return p -> create(p.first, f.apply(p.second));
    }

    /**
     * Orders by first, then by second.
     */
    public static <A extends Comparable<? super A>, B extends Comparable<? super B>> Comparator<Pair<A, B>> comparator() {
        return Comparator.<Pair<A, B>, A>comparing(p -> p.first).thenComparing(p -> p.second);
    }

    /**
     * Collects into a mutable map; a repeated key keeps its last value.
     */
    public static <K, V> Collector<Pair<K, V>, ?, Map<K, V>> toMap() {
        return Collector.of(HashMap::new,
                            (m, p) -> m.put(p.first, p.second),
                            (m1, m2) -> {
                                m1.putAll(m2);
                                return m1;
                            });
    }

    @Override
    public boolean equals(Object theObj) {
        if (this == theObj) {
            return true;
        }
        if (!(theObj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> that = (Pair<?, ?>) theObj;
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
