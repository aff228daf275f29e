/*
 * Gives other mods a read of the downed set and a veto list that keeps a death vanilla;
 * Wounds.onDeath runs every veto, and downed reads the same map the handlers use.
 */
package xyz.fennerix.wund;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;

/** What other mods read and write about wounds - the seam left open. */
public final class WundApi {
    private WundApi() {}

    /** The veto: a BiPredicate over (player, killer-or-null). If any of them says
     *  "no wound here", that death is a vanilla death. */
    public static final List<BiPredicate<ServerPlayer, ServerPlayer>> NOT_DOWNED = new CopyOnWriteArrayList<>();

    /** Is this player currently downed? */
    public static boolean downed(UUID player) {
        return Wounds.DOWNED.containsKey(player);
    }
}
