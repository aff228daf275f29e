/*
 * The face other mods reach by reflection (Class.forName("xyz.fennerix.laf.LafApi")): blot's forge
 * rites lay smithing experience in through gain(), galdor reads the drawing level through level().
 * Both hand on to Craeft.
 */
package xyz.fennerix.laf;

import net.minecraft.server.level.ServerPlayer;

public final class LafApi {
    private LafApi() {
    }

    /** Lays {@code xp} into the player's skill, as Craeft.gain does. */
    public static void gain(ServerPlayer p, String skill, int xp) {
        Craeft.gain(p, skill, xp);
    }

    /** The player's level in the skill, as Craeft.level reads it. */
    public static int level(ServerPlayer p, String skill) {
        return Craeft.level(p, skill);
    }
}
