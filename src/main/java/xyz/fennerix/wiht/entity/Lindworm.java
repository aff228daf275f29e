/*
 * Runs a boss mob whose boss bar follows its health and is shown to every player tracking it. It
 * fights with melee goals plus two timed abilities run by the server each tick. A close-range hiss
 * falls on ticks divisible by 160 and a poison cloud on ticks 120, 360, 600 and so on; 120 plus a
 * multiple of 240 is never divisible by 160, so the two never land on the same tick. On death it
 * drops a run of scales and one heart, and it never despawns on its own.
 */
package xyz.fennerix.wiht.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.AurenWiht;

/** Boss wiht with a boss bar, a close-range hiss and a thrown poison cloud. */
public class Lindworm extends Wiht {

    /**
     * One bar per boss; the two tracking overrides below are the only code here that fills or
     * empties its player set, and its progress is rewritten every server tick.
     */
    private final ServerBossEvent bar = new ServerBossEvent(Component.m_237115_("entity.auren_wiht.lindworm"),
            BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.NOTCHED_10);

    public Lindworm(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 200;
        this.m_21530_();
    }

    @Override public String kind() { return "lindworm"; }

    /**
     * The 600 health is the bar's denominator, so 150 health left shows a quarter bar.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 600.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22281_, 14.0)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client copies stop here. The bar is updated before the target check, so it stays current
        // even when nothing is targeted.
        if (this.m_9236_().f_46443_) return;
        bar.m_142711_(this.m_21223_() / this.m_21233_());
        LivingEntity t = this.m_5448_();
        if (t == null) return;
        // Needs the target under 5 blocks on that tick. It applies two effects for 60 ticks at
        // amplifiers 6 and 2, plus 6 damage from a source tied to this mob.
        if (this.f_19797_ % 160 == 0 && t.m_20270_(this) < 5f) {
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 6));
            t.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 60, 2));
            t.m_6469_(this.m_269291_().m_269333_(this), 6f);
            this.m_5496_(AurenWiht.sound("lindworm.hiss"), 2f, 0.8f);
        }
        // Every twelve seconds: a poison cloud placed up to six blocks toward a target within sixteen.
        if (this.f_19797_ % 240 == 120 && t.m_20270_(this) < 16f) {
            // Adds to its own position the unit vector toward the target, scaled by the smaller of
            // 6 and the target distance. A target 10 blocks away gets the cloud 6 blocks out, and
            // one 4 blocks away gets it at its feet; the cloud then sits 0.5 higher.
            net.minecraft.world.phys.Vec3 at = this.m_20182_().m_82549_(t.m_20182_().m_82546_(this.m_20182_())
                    .m_82541_().m_82490_(Math.min(6f, t.m_20270_(this))));
            net.minecraft.world.entity.AreaEffectCloud cloud = new net.minecraft.world.entity.AreaEffectCloud(
                    this.m_9236_(), at.f_82479_, at.f_82480_ + 0.5, at.f_82481_);
            cloud.m_19718_(this);
            cloud.m_19712_(3.5f);
            cloud.m_19734_(120);
            cloud.m_19738_(-0.01f);
            cloud.m_19716_(new MobEffectInstance(MobEffects.f_19614_, 100, 1));
            cloud.m_19714_(0x8DB34A);
            this.m_9236_().m_7967_(cloud);
            this.m_5496_(AurenWiht.sound("lindworm.hiss"), 2f, 1.1f);
        }
    }

    /** Players that start tracking the entity see the boss bar; those that stop lose it. */
    @Override
    public void m_6457_(ServerPlayer p) { super.m_6457_(p); bar.m_6543_(p); }

    @Override
    public void m_6452_(ServerPlayer p) { super.m_6452_(p); bar.m_6539_(p); }

    /**
     * True only between the start-tracking and stop-tracking calls above for that player.
     */
    public boolean barShownTo(ServerPlayer p) {
        return bar.m_8324_().contains(p);
    }

    @Override
    protected void m_7472_(DamageSource s, int looting, boolean hit) {
        super.m_7472_(s, looting, hit);
        // The bound, 8 plus a roll of 0 to 8, is re-rolled on every check. So at least 8 and at
        // most 16 scales drop, with low counts likelier: after the eighth, another drops only if
        // that check rolls 1 or more. The heart always drops once, after the scales.
        for (int i = 0; i < 8 + f_19796_.m_188503_(9); i++)
            this.m_19998_(AurenWiht.LINDWORM_SCALE.get());
        this.m_19998_(AurenWiht.LINDWORM_HEART.get());
    }

    @Override
    public boolean m_6785_(double d) { return false; } // bosses don't depart

    @Override
    protected SoundEvent m_7515_() { return AurenWiht.sound("lindworm.roar"); }

    @Override
    public int m_8100_() {
        return 200;
    }

    @Override
    protected float m_6121_() { return 3.0f; }
}
