/* Stand-in for Minecraft's NaturalSpawner (1.20.1, SRG names): one natural spawn try at a position, through Forge's spawn events. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    /**
     * spawnCategoryForPosition: in the monster category a zombie, at the position when it stands on
     * a solid block with two blocks of air, no player within 24 blocks; the PositionCheck event may
     * deny it, FinalizeSpawn may cancel it, else it joins the level.
     */
    public static void m_151612_(MobCategory category, ServerLevel level, BlockPos pos) {
        if (category != MobCategory.MONSTER) return;
        if (!level.m_8055_(pos.m_7495_()).m_280296_() || !level.m_46859_(pos) || !level.m_46859_(pos.m_7494_())) return;
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_(), z = pos.m_123343_() + 0.5;
        for (Player p : level.m_6907_()) {
            double dx = p.m_20185_() - x, dy = p.m_20186_() - y, dz = p.m_20189_() - z;
            if (dx * dx + dy * dy + dz * dz < 24 * 24) return;
        }
        Mob mob = EntityType.f_20501_.m_20615_(level);
        mob.m_6034_(x, y, z);
        MobSpawnEvent.PositionCheck check = new MobSpawnEvent.PositionCheck(mob, level, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(check);
        if (check.getResult() == Event.Result.DENY) return;
        MobSpawnEvent.FinalizeSpawn finalize = new MobSpawnEvent.FinalizeSpawn(mob, level, x, y, z, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(finalize);
        if (finalize.isSpawnCancelled()) return;
        level.m_7967_(mob);
    }
}
