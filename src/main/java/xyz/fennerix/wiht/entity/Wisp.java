/*
 * Moves a floating light by hand each server tick, with no goals, so it hovers beyond the nearest
 * player within 40 blocks, on the side facing the nearest bog. The bog comes from a grid scan
 * cached for 200 ticks. From it the tick derives a horizontal bearing from the player, a wanted
 * distance and a capped step. By day it vanishes, with no player near it drifts to a stop, and
 * client copies only emit particles.
 */
package xyz.fennerix.wiht.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.wiht.AurenWiht;

/** A floating light that keeps ahead of the nearest player, on the side of the nearest bog, at night. */
public class Wisp extends Wiht {

    /** Cached bog: {@code lookedForBog} is the tick of the last scan (-1000 = forever ago, re-scan). */
    private BlockPos bog;
    /**
     * Starting 1000 ticks back makes the first call to bog scan at once, since 0 minus -1000
     * already reaches 200.
     */
    private int lookedForBog = -1000;

    public Wisp(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_20242_(true);         // no gravity
        this.f_19794_ = true;
    }

    @Override public String kind() { return "wisp"; }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.2)
                .m_22268_(Attributes.f_22280_, 0.3);
    }

    @Override
    public boolean m_6673_(DamageSource s) { // only damage in this tag can hurt it
        return !s.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }

    @Override public boolean m_6094_() { return false; }           // not pushable
    @Override protected void m_7324_(Entity e) { }                  // no colliding, no pushing aside
    @Override public boolean m_142535_(float d, float m, DamageSource s) { return false; }

    /** Nearest surface spot within 48 blocks, on a 4-block grid, that is water two deep or in a swamp
     * biome. Rescanned at most every 200 ticks; the cached result is returned in between. */
    BlockPos bog(ServerLevel sl) {
        // A scan that finds nothing also caches null for 200 ticks. Each scan tests 25 by 25, 625,
        // columns around the current block, using the block just under the surface. Because the
        // comparison is strict, ties keep the first column found, and squared distances are enough
        // to pick the nearest.
        if (this.f_19797_ - lookedForBog < 200) return bog;
        lookedForBog = this.f_19797_;
        BlockPos here = this.m_20183_();
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (int dx = -48; dx <= 48; dx += 4)
            for (int dz = -48; dz <= 48; dz += 4) {
                BlockPos top = sl.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                        here.m_7918_(dx, 0, dz)).m_7495_();
                boolean water = sl.m_6425_(top).m_192917_(net.minecraft.world.level.material.Fluids.f_76193_)
                        && sl.m_6425_(top.m_7495_()).m_192917_(net.minecraft.world.level.material.Fluids.f_76193_);
                boolean swamp = sl.m_204166_(top).m_203565_(net.minecraft.world.level.biome.Biomes.f_48207_)
                        || sl.m_204166_(top).m_203565_(net.minecraft.world.level.biome.Biomes.f_220595_);
                if (!water && !swamp) continue;
                double d = top.m_123331_(here);
                if (d < bd) { bd = d; best = top; }
            }
        bog = best;
        return bog;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            if (this.f_19796_.m_188503_(3) == 0)
                this.m_9236_().m_7106_(ParticleTypes.f_175827_, this.m_20185_(), this.m_20186_() + 0.2,
                        this.m_20189_(), 0, 0.01, 0);
            return;
        }
        if (!night()) { vanish(); return; }
        ServerLevel sl = (ServerLevel) this.m_9236_();
        // With no player within 40 blocks it only slows down.
        Player p = sl.m_45930_(this, 40);
        // Scaling velocity by 0.8 each tick leaves about a third of it after 5 ticks.
        if (p == null) { this.m_20256_(this.m_20184_().m_82490_(0.8)); return; }

        BlockPos bog = bog(sl);
        // Without a bog the bearing runs from the player toward the wisp itself, so it keeps to
        // whichever side it is already on.
        Vec3 toward = bog != null
                ? Vec3.m_82512_(bog).m_82546_(p.m_20182_())
                : this.m_20182_().m_82546_(p.m_20182_());
        toward = toward.m_82542_(1, 0, 1);            // horizontal bearing from the player
        // A squared length under 0.25 means less than 0.5 blocks apart sideways. The fallback
        // angle, in radians, comes from the entity id, so each wisp gets its own fixed direction.
        if (toward.m_82556_() < 0.25) {                // too short for a bearing: pick one from the entity id
            double a = this.m_19879_() * 2.399;        // (m_19879_ = this entity's id)
            toward = new Vec3(Math.cos(a), 0, Math.sin(a));
        }
        toward = toward.m_82541_();
        double d = this.m_20270_(p);
        // Backs off to 9 blocks when closer than 6, closes to 7 when beyond 10, bobbing above the player.
        double want = d < 6 ? 9.0 : d > 10 ? 7.0 : d;
        double bob = 1.5 + Math.sin(this.f_19797_ / 20.0) * 0.4;
        Vec3 goal = p.m_20182_().m_82520_(toward.f_82479_ * want, bob, toward.f_82481_ * want);
        Vec3 move = goal.m_82546_(this.m_20182_());
        // Steps are capped at 0.35 per tick while backing away from a close player and 0.12
        // otherwise. Velocity is zeroed first, so only this step moves it and nothing carries
        // over.
        double speed = d < 6 ? 0.35 : 0.12;
        if (move.m_82553_() > speed) move = move.m_82541_().m_82490_(speed);
        this.m_20256_(Vec3.f_82478_);
        this.m_6478_(MoverType.SELF, move);
        if (this.f_19797_ % 120 == 0)
            this.m_5496_(AurenWiht.sound("wisp.chime"), 0.6f, 1.0f);
    }

    @Override
    protected SoundEvent m_7515_() { return null; } // silent

    @Override
    public boolean m_20068_() { return true; }      // never falls
}
