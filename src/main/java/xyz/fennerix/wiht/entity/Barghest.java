/*
 * Hunts players near the old roads and drops the chase once its quarry strays off them. The goal
 * setup picks only players close to a road as targets. Each tick on the server side, it vanishes
 * outside the night once past a short grace period, and every 20 ticks it re-checks its current
 * target against a wider road radius. On death it adds a fang to whatever the parent drops.
 */
package xyz.fennerix.wiht.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.AurenWiht;
import xyz.fennerix.wiht.Roads;

/** A great black hound that hunts players found on the old roads at night. HP 40, attack 6. */
public class Barghest extends Wiht {

    public Barghest(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public String kind() { return "barghest"; }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22284_, 4.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, true));
        f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Targets are picked within 6 blocks of an old road but are let go only beyond 8 blocks
        // (see the tick check). A player hovering at 7 blocks is therefore kept if already chased,
        // but not newly picked.
        f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true,
                false, p -> Roads.onOldRoad(p.m_9236_(), p.m_20183_(), 6)));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // The f_19797_ > 40 guard gives a fresh hound 40 ticks before daylight removes it. The
        // return keeps the road check from running on a hound that has just vanished.
        if (!night() && f_19797_ > 40) { vanish(); return; }
        // once a second, let go of a target that has left the old roads
        if (f_19797_ % 20 == 0 && m_5448_() != null && !Roads.onOldRoad(m_9236_(), m_5448_().m_20183_(), 8)) {
            // Clearing the target hands the choice back to the target goal. Its 6-block filter
            // means a player who has wandered 9 blocks off a road is not picked up again until
            // they come back.
            m_6710_(null);
        }
    }

    @Override
    protected void m_7472_(DamageSource s, int looting, boolean hit) {
        super.m_7472_(s, looting, hit);
        // The fang is added after the parent's drops, whatever the looting level or hit flag.
        m_19998_(AurenWiht.BARGHEST_FANG.get());
    }

    @Override protected SoundEvent m_7515_() { return AurenWiht.sound("barghest.howl"); }
    @Override public int m_8100_() { return 500; }
}
