/*
 * Asks the Auren API whether a player is muted, remembering only its absence: the first linkage
 * error sets the shared flag to false, and every later call returns false without touching the API
 * again.
 */
package xyz.fennerix.spraec.voice;

import java.util.UUID;

import xyz.fennerix.auren.api.AurenApi;

/**
 * Honours Auren's own mutes in the voice path.
 *
 * <p>If the Auren API is missing, {@link #muted} answers {@code false}
 * and stops asking.
 */
final class Muting {

    /** Null until first asked; false once the API turned out to be missing. */
    private static volatile Boolean available;

    private Muting() {}

    /** Whether this player is to be heard nowhere: muted by Auren. */
    static boolean muted(UUID player) {
        if (Boolean.FALSE.equals(available)) {
            return false;
        }
        try {
            boolean muted = AurenApi.muted(player);
            available = true;
            return muted;
        } catch (NoSuchMethodError | NoClassDefFoundError absent) {
            // Only these two linkage errors are caught; any other exception from the API reaches
            // the caller.
            available = false;
            return false;
        }
    }

}
