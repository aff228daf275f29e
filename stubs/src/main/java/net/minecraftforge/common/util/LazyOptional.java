/* Stand-in for Forge's LazyOptional: a capability's value, made when first asked; empty when there is none. */
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private final Supplier<? extends T> supplier;
    private T value;

    private LazyOptional(Supplier<? extends T> supplier) { this.supplier = supplier; }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    public void ifPresent(Consumer<? super T> consumer) { resolve().ifPresent(consumer); }

    /**
     * This calls the supplier, while Forge's only checks that a supplier exists and hasn't been
     * invalidated.
     */
    public boolean isPresent() { return resolve().isPresent(); }

    public <U> LazyOptional<U> lazyMap(Function<? super T, ? extends U> mapper) {
        return isPresent() ? LazyOptional.of(() -> mapper.apply(resolve().get())) : empty();
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return supplier == null ? empty() : new LazyOptional<>(supplier); }

    public T orElse(T other) { return resolve().orElse(other); }

    public Optional<T> resolve() {
        // A null from the supplier reads as empty and the supplier is asked again next time, while
        // Forge throws on null.
        if (value == null && supplier != null) value = supplier.get();
        return Optional.ofNullable(value);
    }
}
