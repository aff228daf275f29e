/* Stand-in for Forge's LazyOptional: a capability value made on first use, or none. */
package net.minecraftforge.common.util;

import java.util.function.Supplier;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<? extends T> supplier;
    private T value;

    private LazyOptional(Supplier<? extends T> supplier) { this.supplier = supplier; }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    public void ifPresent(java.util.function.Consumer<? super T> consumer) { resolve().ifPresent(consumer); }

    public boolean isPresent() { return supplier != null; }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return supplier == null ? empty() : new LazyOptional<>(supplier); }

    public T orElse(T other) {
        if (supplier == null) return other;
        if (value == null) value = supplier.get();
        return value;
    }

    public java.util.Optional<T> resolve() { return java.util.Optional.ofNullable(orElse(null)); }

    public <U> LazyOptional<U> lazyMap(Function<? super T, ? extends U> mapper) {
        return isPresent() ? LazyOptional.of(() -> mapper.apply(resolve().get())) : empty();
    }
}
