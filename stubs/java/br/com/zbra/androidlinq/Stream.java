/*
 * Stand-in for android-linq (br.com.zbra:android-linq, not served by any registry): the chainable
 * stream that Linq.stream returns, with the operations the app calls (where, select, first,
 * firstOrDefault, count, sum, toList). They are evaluated for real over java.util.stream; where and
 * select are lazy and the terminal operations run them.
 */
package br.com.zbra.androidlinq;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

public final class Stream<T> {

    private final Supplier<java.util.stream.Stream<T>> source;

    Stream(Supplier<java.util.stream.Stream<T>> source) {
        this.source = source;
    }

    /** Keeps the elements the predicate accepts, in source order. */
    public Stream<T> where(Predicate<? super T> predicate) {
        return new Stream<>(() -> source.get().filter(predicate::test));
    }

    /** Maps each element through the selector, in source order. */
    public <R> Stream<R> select(Function<? super T, ? extends R> selector) {
        return new Stream<R>(() -> source.get().map(selector));
    }

    /** The first element; throws NoSuchElementException when there is none. */
    public T first() {
        Iterator<T> iterator = source.get().iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException("Stream is empty");
        }
        return iterator.next();
    }

    /** The first element, or defaultValue when there is none. A null element is returned as is. */
    public T firstOrDefault(T defaultValue) {
        Iterator<T> iterator = source.get().iterator();
        return iterator.hasNext() ? iterator.next() : defaultValue;
    }

    public int count() {
        return (int) source.get().count();
    }

    /** Sum of the selected long values; 0 for an empty stream. */
    public long sum(ToLongFunction<? super T> selector) {
        return source.get().mapToLong(selector).sum();
    }

    /** A new mutable list holding the elements in order. */
    public List<T> toList() {
        return source.get().collect(Collectors.toCollection(java.util.ArrayList::new));
    }
}
