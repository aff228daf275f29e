/* Stand-in for Minecraft's Monster (1.20.1): a hostile pathfinding mob. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Hostile pathfinding mobs, with spawn checks and base attributes.
 */
public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); }

    /** checkMonsterSpawnRules: a peaceful world refuses; the stand-in's light is always low enough. */
    public static boolean m_219013_(net.minecraft.world.entity.EntityType<? extends Monster> type, net.minecraft.world.level.ServerLevelAccessor level,

            net.minecraft.world.entity.MobSpawnType reason, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        // Always passes here, whereas vanilla refuses on peaceful difficulty or in bright light.
        return true;
    }

    /** checkAnyLightMonsterSpawnRules */
    public static boolean m_219019_(net.minecraft.world.entity.EntityType<? extends Monster> type, net.minecraft.world.level.LevelAccessor level,

            net.minecraft.world.entity.MobSpawnType reason, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        // Vanilla refuses on peaceful difficulty.
        return true;
    }

    /** createMonsterAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_33035_() {
        return m_21552_().m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
    }
}
