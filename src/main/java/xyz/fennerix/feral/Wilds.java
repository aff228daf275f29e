/*
 * Shapes hostile spawning by zone. The two spawn-event handlers block natural hostile spawns in
 * havens and give hostiles on feral ground one-time health and damage modifiers. The tick handler
 * runs a spawn round every FeralZones.every seconds, trying points in a ring around each player on
 * feral ground. All three read the current settings from FeralZones.
 */
package xyz.fennerix.feral;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;

final class Wilds {
    private Wilds() {}

    /** Hostile: in the monster category or marked as an enemy. */
    static boolean hostile(Entity e) {
        return e.m_6095_().m_20674_() == MobCategory.MONSTER || e instanceof Enemy;
    }

    /**
     * Spawn types not listed here, such as spawn eggs, spawners and commands, pass both handlers
     * untouched.
     */
    private static boolean natural(MobSpawnType t) {
        return t == MobSpawnType.NATURAL || t == MobSpawnType.CHUNK_GENERATION
                || t == MobSpawnType.STRUCTURE || t == MobSpawnType.REINFORCEMENT
                || t == MobSpawnType.PATROL || t == MobSpawnType.JOCKEY;
    }

    static void onPositionCheck(MobSpawnEvent.PositionCheck event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only levels whose m_46472_ is Level.f_46428_ are handled.
        if (level.m_46472_() != Level.f_46428_ || !natural(event.getSpawnType())) return;
        if (hostile(event.getEntity()) && FeralZones.haven(event.getX(), event.getZ())) {
            // DENY turns the position down before the mob is placed.
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Cancels haven spawns once more at this stage, then boosts hostiles on feral ground. The
     * persistent "auren_feral" tag makes each mob roll only once.
     */
    static void onFinalize(MobSpawnEvent.FinalizeSpawn event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_ || !natural(event.getSpawnType())) return;
        Mob mob = event.getEntity();
        if (!hostile(mob)) return;
        if (FeralZones.haven(event.getX(), event.getZ())) {
            event.setSpawnCancelled(true);
            return;
        }
        if (!FeralZones.feral(event.getX(), event.getZ())
                || mob.getPersistentData().m_128471_("auren_feral")) return;
        mob.getPersistentData().m_128379_("auren_feral", true);      // roll once per mob
        AttributeInstance hp = mob.m_21051_(Attributes.f_22276_);
        // MULTIPLY_TOTAL with health 0.5 scales the total by 1.5, so 20 becomes 30. A setting of
        // zero or below adds nothing, and the lookup by HEALTH must come back null before the
        // modifier is added.
        if (hp != null && FeralZones.health > 0 && hp.m_22111_(HEALTH) == null) {
            hp.m_22125_(new AttributeModifier(HEALTH, "Feral vigour",
                    FeralZones.health, AttributeModifier.Operation.MULTIPLY_TOTAL));
            mob.m_21153_(mob.m_21233_());
        }
        AttributeInstance dmg = mob.m_21051_(Attributes.f_22281_);
        // Same rule as health: damage 0.3 turns 4 into 5.2.
        if (dmg != null && FeralZones.damage > 0 && dmg.m_22111_(DAMAGE) == null) {
            dmg.m_22125_(new AttributeModifier(DAMAGE, "Feral fury",
                    FeralZones.damage, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    // Stable ids: transient modifiers on a reused mob then can never stack twice.
    private static final UUID HEALTH = UUID.fromString("5f1c6f0e-2d55-4c1a-9a0e-7c3f2b1d9a01");
    private static final UUID DAMAGE = UUID.fromString("5f1c6f0e-2d55-4c1a-9a0e-7c3f2b1d9a02");

    /**
     * Ticks since the last spawn round, one counter for the whole server.
     */
    private static int ticks;

    static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase advances the counter once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        FeralZones.refresh();
        // With every at 5 a round runs every 100 ticks; raising every in the file also stretches
        // the current wait.
        if (++ticks < FeralZones.every * 20) return;
        ticks = 0;
        ServerLevel level = server.m_129783_();
        RandomSource r = level.m_213780_();
        for (ServerPlayer p : level.m_6907_()) {
            // Players who are not on feral ground get no spawn attempts.
            if (p.m_5833_() || p.m_7500_() || !FeralZones.feral(p.m_20185_(), p.m_20189_())) continue;
            AABB box = p.m_20191_().m_82377_(64, 32, 64);
            // If the box of 64 blocks each way horizontally and 32 vertically already holds
            // maxNearby hostiles, 28 by default, this player is skipped.
            if (level.m_6443_(Mob.class, box, Wilds::hostile).size() >= FeralZones.maxNearby) continue;
            for (int i = 0; i < FeralZones.attempts; i++) {
                double ang = r.m_188500_() * Math.PI * 2;
                // The distance is spread evenly from radiusMin to radiusMax: a draw of 0.5 with 24
                // and 56 gives 40 blocks, at a random angle around the player.
                double dist = FeralZones.radiusMin
                        + r.m_188500_() * (FeralZones.radiusMax - FeralZones.radiusMin);
                int x = (int) Math.floor(p.m_20185_() + Math.cos(ang) * dist);
                int z = (int) Math.floor(p.m_20189_() + Math.sin(ang) * dist);
                // The chosen column must itself be feral, so attempts near a settled edge don't
                // spill into it.
                if (!FeralZones.feral(x, z) || !level.m_46805_(new BlockPos(x, 0, z))) continue;
                // half the time on the surface; otherwise near the player's own height
                int y = r.m_188499_()
                        ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                        : (int) Math.floor(p.m_20186_()) + r.m_188503_(9) - 4;
                // Each attempt hands a single position to NaturalSpawner in the monster category.
                NaturalSpawner.m_151612_(MobCategory.MONSTER, level, new BlockPos(x, y, z));
            }
        }
    }
}
