// Stands in for the host RDF database server: stream helpers.
package com.selrobex.common.base;

import java.util.stream.Stream;

public final class Streams {

    private Streams() {
    }

    public static <T> Stream<T> stream(Iterable<T> theIterable) {
        return com.google.common.collect.Streams.stream(theIterable);
    }

    /**
     * The elements of each stream in turn.
     */
    @SafeVarargs
    public static <T> Stream<T> concat(Stream<? extends T>... theStreams) {
        return com.google.common.collect.Streams.concat(theStreams);
    }
}
