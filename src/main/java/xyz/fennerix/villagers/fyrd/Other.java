/*
 * Routes the fyrd's calls into optional mods, checking ModList before each one. Calls that name
 * auren or Recruits classes sit inside the nested Link and Recruits classes, which the JVM loads
 * only on first use, so those classes are reached only after the mod check passes. The blot mod is
 * reached purely by reflection.
 */
package xyz.fennerix.villagers.fyrd;

import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsPlayerUnitManager;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.auren.api.AurenApi;

/** Calls into optional mods, each made only when that mod is loaded. */
final class Other {
    private Other() {}

    static Integer rung(ServerPlayer p) {
        return ModList.get().isLoaded("auren") ? Link.rung(p) : null;
    }

    @FunctionalInterface
    interface Settled { void done(boolean ok, long pence); }

    static void charge(ServerPlayer p, String kind, String key, long pence, Settled then) {
        // Without the auren mod the callback runs at once with false and 0, so a muster reports no
        // coin.
        if (!ModList.get().isLoaded("auren")) { then.done(false, 0); return; }
        Link.charge(p, kind, key, pence, then);
    }

    static int led(ServerPlayer p) {
        return ModList.get().isLoaded("recruits") ? Recruits.count(p.m_20148_()) : 0;
    }

    /** Whether the soldier's online owner is blessed, asked of the blot mod by reflection. */
    static boolean blessedOwner(MinecraftServer server, Mob soldier) {
        if (!ModList.get().isLoaded("auren_blot") || !ModList.get().isLoaded("recruits")) return false;
        UUID owner = Recruits.owner(soldier);
        // An offline owner, or a soldier with no owner, counts as not blessed.
        ServerPlayer p = owner == null ? null : server.m_6846_().m_11259_(owner);
        if (p == null) return false;
        try {
            return (Boolean) Class.forName("xyz.fennerix.blot.BlotApi")
                    .getMethod("blessed", ServerPlayer.class).invoke(null, p);
        } catch (ReflectiveOperationException e) { return false; }
    }

    private static final class Link {
        static Integer rung(ServerPlayer p) {
            return AurenApi.rung(p);
        }
        static void charge(ServerPlayer p, String kind, String key, long pence, Settled then) {
            AurenApi.charge(p, kind, key, pence, then::done);
        }
    }

    /** Villager Recruits' own answers. */
    static final class Recruits {
        static int count(UUID player) {
            RecruitsPlayerUnitManager manager = RecruitEvents.recruitsPlayerUnitManager;
            // A null manager answers 0 instead of failing.
            return manager == null ? 0 : manager.getRecruitCount(player);
        }

        static UUID owner(Mob soldier) {
            // Only AbstractRecruitEntity soldiers have an owner here; any other Mob gives null.
            return soldier instanceof AbstractRecruitEntity r
                    ? r.getOwnerUUID() : null;
        }
    }
}
