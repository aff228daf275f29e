/*
 * Lists the things a player can do to a villager, each with a lower-case key and a lookup by
 * ordinal that falls back to GREET.
 */
package xyz.fennerix.villagers.life;

import java.util.Locale;

/** What you can do to a villager. */
public enum Action {
    GREET, CHAT, JOKE, COMPLIMENT, FLIRT, HUG, PROPOSE, PART, CHILD;

    /** Lower-case name. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Action byOrdinal(int ordinal) {
        Action[] all = values();
        // Any ordinal outside 0 to 8, such as -1 or 9, returns GREET instead of throwing.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : GREET;
    }
}
