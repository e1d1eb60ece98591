/*
 * Stand-in for android-linq (br.com.zbra:android-linq, not served by any registry): the entry point
 * that turns a collection into a LINQ-style Stream. The operations are evaluated for real over
 * java.util.stream.
 */
package br.com.zbra.androidlinq;

import java.util.stream.StreamSupport;

public final class Linq {

    private Linq() {
    }

    /**
     * A stream over any Iterable: lists, sets and Jackson ArrayNodes alike. The source is read
     * anew each time a terminal operation runs, so it sees the source as it is at that moment.
     */
    public static <T> Stream<T> stream(Iterable<T> source) {
        return new Stream<>(() -> StreamSupport.stream(source.spliterator(), false));
    }
}
