/*
 * Each tick, for every loaded barrow, reads the health of the nearest aedre line felt at its
 * centre and counts the tagged wights in a tall box around it. Health at 0.3 or above removes
 * those wights with a particle burst. Health below 0.15 at night, with a player within 48 blocks
 * and fewer wights than the configured cap, raises one more wight through wake. Between 0.15 and
 * 0.3 nothing changes, so existing wights neither multiply nor vanish. Wights are found by their
 * scoreboard tag, which wake sets on every mob it spawns.
 */
package xyz.fennerix.auren.folc;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.aedre.AedreData;
import xyz.fennerix.auren.aedre.Lines;

/**
 * <b>The barrows answer.</b> When the aedre line felt at a barrow grows thin,
 * wights ({@value #WIGHT}) rise from it at night while a player is near, up to
 * {@link AurenConfig#folcBarrowWights()} around each barrow. Once the line has
 * recovered, the woken wights sink back.
 */
public final class Barrows {

    /** Tag on every mob woken from a barrow. */
    public static final String WIGHT = "auren_wight";

    private Barrows() {}

    /** Wake or lay to rest the wights of every loaded barrow. */
    static void tick(ServerLevel level) {
        if (!Lines.active()) return;
        FolcData folc = FolcData.get(level.m_7654_());
        AedreData aedre = AedreData.get(level.m_7654_());
        for (BlockPos at : folc.barrows) {
            // Barrows in unloaded chunks are skipped rather than loaded.
            if (!level.m_46805_(at)) continue;
            // The line is sampled at the centre of the barrow block in x and z.
            Lines.Near felt = Lines.felt(at.m_123341_() + 0.5, at.m_123343_() + 0.5);
            if (felt == null) continue;
            double health = aedre.health(felt.line());
            // The search box is the barrow's block grown by 48 horizontally and 384 vertically, so
            // it spans almost the whole height of the world above and below the barrow.
            List<Mob> count = level.m_6443_(Mob.class,
                    new AABB(at).m_82377_(48, 384, 48),
                    m -> m.m_19880_().contains(WIGHT));
            if (health >= 0.3) {
                // the line has recovered: the dead go back.
                for (Mob gone : count) {
                    level.m_8767_(ParticleTypes.f_123755_,
                            gone.m_20185_(), gone.m_20186_() + 1, gone.m_20189_(),
                            8, 0.2, 0.5, 0.2, 0.01);
                    gone.m_146870_();
                }
                continue;
            }
            // At most one wight rises per barrow per tick, and only while the count is under the
            // configured cap.
            if (health < 0.15
                    && Folc.isNight(level)
                    && count.size() < AurenConfig.folcBarrowWights()
                    && level.m_45924_(at.m_123341_(), at.m_123342_(), at.m_123343_(), 48, true)
                            != null) { // a player is near
                wake(level, at);
            }
        }
    }

    /** Rise one wight at the barrow. True on success. */
    public static boolean wake(ServerLevel level, BlockPos at) {
        // The mob id comes from config. An id that cannot be parsed, is not registered, or does
        // not create a Mob makes wake return false without spawning anything.
        var rl = ResourceLocation.m_135820_(AurenConfig.folcBarrowMob());
        var type = rl == null ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(rl);
        if (type == null) return false;
        var e = type.m_20615_(level);
        if (!(e instanceof Mob wight)) return false;
        // pick a column near the barrow and look for standing room around its height.
        BlockPos stand = at.m_7918_(level.f_46441_.m_188503_(9) - 4, 0, level.f_46441_.m_188503_(9) - 4);
        BlockPos top = null;
        // Scans from 6 blocks above down to 3 below and takes the highest spot with two air blocks
        // over a solid floor. If none is found, the heightmap top of the column is used.
        for (int dy = 6; dy >= -3; dy--) { // two blocks of air over solid ground
            BlockPos here = stand.m_6630_(dy);
            if (level.m_8055_(here).m_60795_()
                    && level.m_8055_(here.m_7494_()).m_60795_()
                    && level.m_8055_(here.m_7495_()).m_280296_()) {
                top = here;
                break;
            }
        }
        if (top == null) top = level.m_5452_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, stand);
        // Placed at the block centre, facing a random direction.
        wight.m_7678_(top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360f, 0f);
        wight.m_6518_(level, level.m_6436_(top), MobSpawnType.EVENT, null, null);
        // This tag is the only thing tick uses to count and remove wights, so a mob without it is
        // never laid to rest.
        wight.m_20049_(WIGHT);
        wight.m_21530_();
        level.m_7967_(wight);
        level.m_8767_(ParticleTypes.f_123746_,
                wight.m_20185_(), wight.m_20186_() + 0.5, wight.m_20189_(),
                12, 0.3, 0.6, 0.3, 0.02);
        AurenMod.LOG.info("Auren: something came up out of the barrow at {} ({})",
                at.m_123344_(), rl);
        return true;
    }
}
