/* Stand-in for Minecraft's Holder (1.20.1, SRG names): a registry value with its key and tags. */
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** Forge's get: the value. */
    default T get() { return m_203334_(); }

    /** unwrapKey */
    java.util.Optional<ResourceKey<T>> m_203543_();

    /** direct: a value with no key and no tags. */
    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value, null, Set.of()); }

    /** is(id) */
    default boolean m_203373_(net.minecraft.resources.ResourceLocation id) {
        return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false);
    }

    /** is(key) */
    boolean m_203565_(ResourceKey<T> key);

    /** value */
    T m_203334_();

    /** is(tag) */
    boolean m_203656_(TagKey<T> tag);

    /** A value, its key (or null) and its tags. */
    record Direct<T>(T value, ResourceKey<T> key, Set<TagKey<T>> tags) implements Holder<T> {
    public java.util.Optional<ResourceKey<T>> m_203543_() { return java.util.Optional.ofNullable(key); }

        public boolean m_203565_(ResourceKey<T> k) { return key != null && key.equals(k); }

        public T m_203334_() { return value; }

        public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }
    }

    /** A registered value known by its key; get() gives the value. */
    record Reference<T>(T value, ResourceKey<T> key) implements Holder<T>, java.util.function.Supplier<T> {
        public T get() { return value; }

        public java.util.Optional<ResourceKey<T>> m_203543_() { return java.util.Optional.ofNullable(key); }

        public boolean m_203565_(ResourceKey<T> k) { return key != null && key.equals(k); }

        public T m_203334_() { return value; }

        public boolean m_203656_(TagKey<T> tag) { return false; }
    }
}
