/*
 * Runs a hunter mob tied to the player whose UUID is in feller, and its player-targeting goal
 * accepts only that player. A server check every 20 ticks removes it at dawn, or once that player
 * is offline or beyond 48 blocks. The same check periodically slows whatever it currently targets.
 * The feller UUID is saved and loaded with the entity.
 */
package xyz.fennerix.wiht.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.AurenWiht;

/** Hunts the player recorded as {@link #feller} and vanishes at dawn, or when that player is gone
 * or far away. */
public class Woodwose extends Wiht {

    /** The player he targets. */
    public UUID feller;

    public Woodwose(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public String kind() { return "green_man"; }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 70.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22281_, 9.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 0.8);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // The filter compares each player's UUID with feller, so while feller is null no player
        // passes and only retaliation can give it a target.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 1, false, false,
                p -> p.m_20148_().equals(feller)));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ || this.f_19797_ % 20 != 0) return;
        // Vanishes at dawn, or when the feller is offline or more than 48 blocks away.
        long t = this.m_9236_().m_46468_() % 24000L;
        // The 200-tick age guard keeps one spawned just before the end of day from leaving at
        // once; the first check that can remove it is at tick 220.
        if (this.f_19797_ > 200 && t > 23500) { vanish(); return; }
        LivingEntity target = this.m_5448_();
        // With no feller set, neither removal test here applies.
        if (feller != null) {
            Player f = this.m_9236_().m_46003_(feller);
            if (f == null || f.m_20270_(this) > 48) { vanish(); return; }
        }
        // The target may be any attacker picked up by retaliation, not only the feller. Because
        // 100 is a multiple of 20, this fires on every fifth check, giving 60 ticks of one effect
        // at amplifier 3.
        if (target != null && target.m_20270_(this) < 8 && this.f_19797_ % 100 == 0) {
            // Slows a target within eight blocks every five seconds.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 3));
            this.m_5496_(AurenWiht.sound("woodwose.creak"), 1f, 1f);
        }
    }

    @Override
    protected SoundEvent m_7515_() { return AurenWiht.sound("woodwose.roar"); }

    @Override public int m_8100_() {
        return 300;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Written only when set and read only when present, so an entity saved without a feller
        // loads with none.
        if (feller != null) tag.m_128362_("Feller", feller);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Feller")) this.feller = tag.m_128342_("Feller");
    }
}
