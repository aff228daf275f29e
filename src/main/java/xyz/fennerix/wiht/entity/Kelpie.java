/*
 * A mountable water horse that, once ridden, steers itself toward deep water while counting ride
 * ticks in heldTicks. Interaction mounts the player if nobody rides it yet. Each ridden server
 * tick it may gurgle, picks the deepest sampled water column, and moves toward it while sinking.
 * At 600 ticks it throws its riders off and vanishes. With no rider the count resets, and in the
 * day window it vanishes after its first 40 ticks.
 */
package xyz.fennerix.wiht.entity;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.wiht.AurenWiht;

/** Water horse: anyone may mount it, and it then drags its rider down toward the deepest water
 *  nearby, until after 600 ticks it throws the rider off and vanishes. HP 40. */
public class Kelpie extends Wiht {

    /**
     * Ticks ridden so far; set to 0 on any tick without a passenger, so a new ride starts the
     * 600-tick count again.
     */
    public int heldTicks;

    public Kelpie(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public String kind() { return "kelpie"; }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.3);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A kelpie that already has a rider passes, so a second player cannot mount it.
        if (m_20160_()) return InteractionResult.PASS;
        if (!m_9236_().f_46443_) {
            player.m_7998_(this, true);
            m_5496_(AurenWiht.sound("kelpie.neigh"), 1.0f, 1.0f);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /**
     * True for ride ticks 0 to 599. At 600 the tick method dismounts its riders, so this turns
     * false once they are thrown.
     */
    public boolean holding() { return m_20160_() && heldTicks < 600; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (!m_20160_()) {
            heldTicks = 0;
            // Day time mod 24000 below 11000 counts as day here; for example, 13000 keeps it. The
            // f_19797_ guard gives 40 ticks of grace.
            if (m_9236_().m_46468_() % 24000 < 11000 && f_19797_ > 40) vanish();
            return;
        }
        heldTicks++;
        // Gurgles on the first ridden tick and on every multiple of 80 after it: 1, 80, 160 … 560.
        if (heldTicks == 1 || heldTicks % 80 == 0) m_5496_(AurenWiht.sound("kelpie.gurgle"), 1.0f, 1.0f);
        if (heldTicks >= 600) {
            m_20153_();
            vanish();
            return;
        }
        // head for the deepest water nearby, sinking as it goes
        BlockPos deep = deepest();
        // Only the horizontal offset is kept. With no water found, it just sinks straight down.
        Vec3 to = deep == null ? Vec3.f_82478_ : Vec3.m_82512_(deep).m_82546_(m_20182_()).m_82542_(1, 0, 1);
        // Only offsets longer than 1 are cut to 0.25. A shorter one is used as is, so an offset of
        // 0.6 moves 0.6 this tick while an offset of 5 moves 0.25.
        if (to.m_82553_() > 1.0) to = to.m_82541_().m_82490_(0.25);
        double down = m_20069_() ? -0.12 : -0.08; // sinks faster once in water
        m_20256_(Vec3.f_82478_);
        m_6478_(MoverType.SELF, new Vec3(to.f_82479_, down, to.f_82481_));
        if (deep != null) m_7618_(EntityAnchorArgument.Anchor.EYES,
                Vec3.m_82512_(deep));
    }

    /** The bottom of the deepest water column within 16 blocks (sampled every 2 blocks), or null. */
    BlockPos deepest() {
        BlockPos here = m_20183_();
        BlockPos best = null; int bestDepth = 0;
        // Checks 17 × 17 = 289 columns, 2 blocks apart within ±16. Each is probed up to 24 blocks
        // down, so a search can make up to 6936 fluid lookups.
        for (int dx = -16; dx <= 16; dx += 2) for (int dz = -16; dz <= 16; dz += 2) {
            BlockPos p = here.m_7918_(dx, 0, dz);
            int depth = 0;
            // Counts water-tagged blocks straight down from the kelpie's own level. A column that
            // is not water at that level scores 0, even if water lies below.
            while (depth < 24 && m_9236_().m_6425_(p.m_6625_(depth)).m_192917_(Fluids.f_76193_)) {
                depth++;
            }
            // Strictly greater keeps the first column found on a tie, scanning from the -16, -16
            // corner. best is the lowest counted block; for example, depth 5 gives the block 4
            // below the start.
            if (depth > bestDepth) { bestDepth = depth; best = p.m_6625_(Math.max(0, depth - 1)); }
        }
        return best;
    }

    /** Riders sit at three quarters of its height. */
    @Override
    protected void m_19956_(Entity rider, Entity.MoveFunction move) {
        move.m_20372_(rider, m_20185_(), m_20186_() + m_20206_() * 0.75, m_20189_());
    }

    @Override public boolean m_6040_() { return true; }

    @Override protected SoundEvent m_7515_() { return AurenWiht.sound("kelpie.neigh"); }
    @Override public int m_8100_() { return 400; }
}
