/*
 * Holds every sound key as an immutable list; OwSounds walks it to register one sound event per
 * key in this order, and each key is also the name OwSounds.get looks a sound up by.
 */
package xyz.fennerix.auren.otherworld;

import java.util.List;

/**
 * Every sound key the mod registers, in order.
 */
public final class OwSoundKeys {
    private OwSoundKeys() {}

    /** Every sound key the mod can ring, in their reading order. */
    public static final List<String> KEYS = List.of(
            "line.hum",
            "line.tone",
            "line.heartbeat",
            "line.dying",
            "knot.chord",
            "knot.pressure",
            "stone.ring",      // standing stone struck
            "well.drop",       // cloutie tied at a well
            "cloutie.tie",
            "hazel.tremble",
            "hazel.jerk",
            "flower.open",
            "surge.flare",
            "ebb.still",
            "omen.sign",
            "wild.strange",
            "wild.harmless",
            "wild.costly",
            "wild.useful");
}
