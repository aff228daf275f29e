/*
 * Spawns Fey around a player on a fixed tick period: a ruler for the court that Customs.court
 * reads from the biome, and one lesser folk of a court-dependent kind. Each is placed at a random
 * point on a circle around the player, and [courts] and [lesser_folk] gate the two halves
 * separately.
 */
package xyz.fennerix.elfhame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The folk about their business: a ruler of the local court and the
 * lesser folk, placed near each player.
 */
public final class Folk {
    /** Every 200 ticks: the court's ruler is placed if none is near (the Winter
        King only by night), and lesser folk while fewer than eight are about. */
    static void second(ServerPlayer p) {
        if ((p.f_19797_ + p.m_19879_()) % 200 != 0) return;
        ServerLevel l = p.m_284548_();
        AABB box = new AABB(p.m_20183_()).m_82400_(64);
        String court = Customs.court(p);
        if (ElfConfig.on("courts")) {
            String ruler = court.equals("winter") ? "winter_king" : "queen";
            // The ruler search uses the 64-block box inflated by another 64, so a ruler within 128
            // blocks on each axis prevents another.
            if ((ruler.equals("queen") || l.m_46462_())
                    && l.m_6443_(Fey.class, box.m_82400_(64), f -> f.role().equals(ruler)).isEmpty())
                put(p, ruler, 24);
        }
        if (ElfConfig.on("lesser_folk") && l.m_45976_(Fey.class, box).size() < 8) {
            String[] kinds = court.equals("winter") ? new String[]{"sluagh", "pixie", "goblin", "beast"}
                    : new String[]{"pixie", "brownie", "trooper", "goblin", "beast"};
            // One kind per call, drawn evenly; winter never yields a brownie or a trooper.
            put(p, kinds[l.f_46441_.m_188503_(kinds.length)], 16);
        }
    }

    static void put(ServerPlayer p, String role, int dist) {
        ServerLevel l = p.m_284548_();
        double a = l.f_46441_.m_188500_() * Math.PI * 2;
        // Offsets are truncated to whole blocks: an angle of 0 with dist 24 gives 24 blocks toward
        // positive x. The height is replaced by the heightmap below.
        BlockPos target = p.m_20183_().m_7918_((int) (Math.cos(a) * dist), 0, (int) (Math.sin(a) * dist));
        if (!l.m_46805_(target)) return;
        BlockPos at = l.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target);
        Fey f = (Fey) ((EntityType<Fey>) ElfContent.FEY.get()).m_20615_(l);
        if (f == null) return;
        f.setRole(role);
        f.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        l.m_7967_(f);
    }

    private Folk() {}
}
