/*
 * The words a formula is written in: a verb, a Kind, a shape and up to two modifiers. Each word
 * has a lower-case id, and a character's grammar holds "family:word" tokens (verb, kind, shape,
 * mod) such as "shape:ring". A combination joins one formula's words into the single string that
 * the formula data and an experiment are matched on; modifiers are sorted there, so the order in
 * which they were picked does not matter.
 */
package xyz.fennerix.wending.core;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Grammar {
    /** What a formula does to its Kind. */
    public enum Verb {
        RESHAPE, SEPARATE, COMBINE, MEND, KINDLE, STILL;

        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Where a formula reaches. */
    public enum Shape {
        POINT, LINE, RING, SELF, TOUCH, WARD;

        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /** How a formula is bent: reach, duration, noise, speed or weight. */
    public enum Modifier {
        WIDER, FURTHER, LONGER, QUIETER, SWIFTER, HEAVIER;

        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /** The Kinds of matter (Matter.Kind names); every other Kind is an energy discipline. */
    public static final Set<String> STILL_KINDS = Set.of("Stone", "Ore", "Wood", "Flesh", "Glass");

    public static Verb verb(String id) { return word(Verb.class, "verb", id); }

    public static Shape shape(String id) { return word(Shape.class, "shape", id); }

    public static Modifier modifier(String id) { return word(Modifier.class, "modifier", id); }

    /** A grammar token, such as "kind:Stone". */
    public static String token(String family, String word) { return family + ":" + word; }

    /** "verb|Kind|shape|mod+mod", modifiers in sorted order. */
    public static String combination(String verb, String kind, String shape, List<String> mods) {
        return verb + "|" + kind + "|" + shape + "|" + String.join("+", mods.stream().sorted().toList());
    }

    /** The words every character can write from the start, as a fresh set the caller may extend. */
    public static Set<String> starting() {
        return new HashSet<>(Set.of(token("verb", Verb.RESHAPE.id()), token("shape", Shape.POINT.id()),
                token("shape", Shape.SELF.id())));
    }

    private static <E extends Enum<E>> E word(Class<E> type, String family, String id) {
        for (E e : type.getEnumConstants()) {
            if (e.name().toLowerCase(Locale.ROOT).equals(id)) return e;
        }
        throw new IllegalArgumentException("Unknown " + family + ": " + id + ".");
    }

    private Grammar() {}
}
