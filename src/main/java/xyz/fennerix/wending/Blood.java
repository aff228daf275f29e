/*
 * Decides from the player's AurenApi soul whether they count as blooded.
 */
package xyz.fennerix.wending;

import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.soul.Souls;

/** Blooded check. */
public final class Blood {

    /** Blooded = soul at stage 2 or more with a lineage that is set and is not "rinc". */
    public static boolean blooded(ServerPlayer p) {
        Souls.Soul soul = AurenApi.soul(p);
        // A null soul fails; so do stage 1 with any lineage and stage 3 with lineage "rinc".
        return soul != null && soul.stage >= 2 && !soul.lineage.isBlank()
                && !soul.lineage.equals("rinc");
    }
}
