/*
 * Keeps the sanctuaries of SanctuaryConfig free of hostile mobs. onPositionCheck refuses a natural
 * spawn position inside an overworld area, and onFinalize cancels a spawn that got past it (those
 * that skip the position check: spawners, structures, patrols, reinforcements). Event spawns (the
 * burhs' raids), spawn eggs, commands, buckets, dispensers, breeding and conversions are let
 * through. tick sweeps the areas every SWEEP_SECONDS and takes away hostile mobs that nothing
 * keeps: a mob that is persistent (named, a raid's, or otherwise kept) stays.
 */
package xyz.fennerix.villagers.steward;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class Sanctuary {

    /** Spawn reasons a sanctuary lets through: none of them is natural. */
    private static final Set<MobSpawnType> LET = Set.of(MobSpawnType.EVENT, MobSpawnType.SPAWN_EGG,
            MobSpawnType.COMMAND, MobSpawnType.BUCKET, MobSpawnType.DISPENSER, MobSpawnType.BREEDING,
            MobSpawnType.CONVERSION);

    /** Ticks since the last sweep. */
    private static int sweepTicks;

    private Sanctuary() {}

    /** A natural spawn position inside a sanctuary is refused. */
    public static void onPositionCheck(MobSpawnEvent.PositionCheck e) {
        if (denied(e.getEntity(), e.getLevel().m_6018_(), e.getX(), e.getZ(), e.getSpawnType())) {
            e.setResult(Event.Result.DENY);
        }
    }

    /** A spawn that skipped the position check is cancelled here. */
    public static void onFinalize(MobSpawnEvent.FinalizeSpawn e) {
        if (denied(e.getEntity(), e.getLevel().m_6018_(), e.getX(), e.getZ(), e.getSpawnType())) {
            e.setSpawnCancelled(true);
        }
    }

    /** Every SWEEP_SECONDS, unkept hostile mobs inside a sanctuary are taken away. */
    public static void tick(MinecraftServer server) {
        int seconds = SanctuaryConfig.SWEEP_SECONDS.get();
        if (!SanctuaryConfig.ENABLED.get() || seconds <= 0 || ++sweepTicks < seconds * 20) {
            return;
        }
        sweepTicks = 0;
        ServerLevel level = server.m_129783_();
        // Collected first, so the level's entities are not changed while they are walked.
        List<Mob> out = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof Mob m && !m.m_21532_() && hostile(m) && inside(m.m_20185_(), m.m_20189_())) {
                out.add(m);
            }
        }
        for (Mob m : out) {
            m.m_146870_();
        }
    }

    private static boolean denied(Mob mob, ServerLevel level, double x, double z, MobSpawnType type) {
        return SanctuaryConfig.ENABLED.get()
                && level != null && level.m_46472_() == Level.f_46428_
                && (type == null || !LET.contains(type))
                && hostile(mob)
                && inside(x, z);
    }

    /** A MONSTER-category mob, an enemy, or one named in alsoDeny. */
    private static boolean hostile(Mob mob) {
        if (mob.m_6095_().m_20674_() == MobCategory.MONSTER || mob instanceof Enemy) {
            return true;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        return id != null && SanctuaryConfig.ALSO.get().contains(id.toString());
    }

    private static boolean inside(double x, double z) {
        for (SanctuaryConfig.Area a : SanctuaryConfig.areas()) {
            if (a.has(x, z)) {
                return true;
            }
        }
        return false;
    }
}
