/* Stand-in for Catnip's Couple (the library beside Create 6): an ordered pair of two values of one type. */
package net.createmod.catnip.data;

import java.util.Objects;

public final class Couple<T> {
    private final T first;
    private final T second;

    private Couple(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Couple<?> c && Objects.equals(first, c.first) && Objects.equals(second, c.second);
    }

    public T getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    /** The same two values, the other way round. */
    public Couple<T> swap() {
        return new Couple<>(second, first);
    }
}
