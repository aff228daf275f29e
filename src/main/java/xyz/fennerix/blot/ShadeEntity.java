/*
 * A pathfinding mob that exists for a counted number of server ticks and then vanishes in a burst
 * of particles. It runs in one of two modes, kept in hostile. When bound, it hunts mobs that
 * implement Enemy (other shades excepted) and ignores damage from players. When hostile, it hunts
 * players instead. Callers set it up after spawning with bind or makeHostile, each of which resets
 * the remaining lifetime; the countdown, the targeting predicate and the damage check all read the
 * fields these two methods write.
 */
package xyz.fennerix.blot;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ShadeEntity extends PathfinderMob {

    /**
     * Remaining lifetime in ticks; the default 20 * 60 is 1200 ticks, one minute at 20 ticks per
     * second.
     */
    private int life = 20 * 60;
    @Nullable private UUID owner;
    private boolean hostile;

    public ShadeEntity(EntityType<? extends ShadeEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        // Base values for every shade; makeHostile later overwrites the first two (health 30,
        // attack damage 6) on a single instance.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22278_, 0.6);
    }

    /** Binds the shade to its owner for the given number of ticks. */
    public void bind(UUID owner, int ticks) {
        this.owner = owner;
        this.life = ticks;
    }

    /** Turns the shade hostile to players, with new lifetime, health and damage. */
    public void makeHostile(int ticks, double health, double damage) {
        this.hostile = true;
        this.life = ticks;
        this.m_21051_(Attributes.f_22276_).m_22100_(health);
        this.m_21051_(Attributes.f_22281_).m_22100_(damage);
        // Sets current health to the new maximum so the turned shade starts at full health.
        this.m_21153_((float) health);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.1, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8f));
        // The predicate is evaluated on each target search, so a later makeHostile changes what
        // the shade hunts without re-registering goals: survival players when hostile (creative
        // and spectator skipped), otherwise Enemy mobs that are not shades.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> hostile ? (e instanceof Player p
                && !p.m_7500_() && !p.m_5833_())
                : (e instanceof Enemy && !(e instanceof ShadeEntity))));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client-side ticks return here, so life only counts down on the server, which is also
        // what makes the ServerLevel cast below hold.
        if (this.m_9236_().f_46443_) return;
        // Pre-decrement: after bind(owner, 100) the shade is removed on the 100th server tick, and
        // a lifetime of 0 or less ends it on the next tick.
        if (--life <= 0) {
            ((ServerLevel) this.m_9236_()).m_8767_(
                    ParticleTypes.f_123746_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(), 12, 0.3, 0.6, 0.3, 0.02);
            this.m_146870_();
        }
    }

    /** While not hostile, players can't hurt the shade. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // m_7639_ is the entity credited with the damage, so a projectile fired by a player is
        // refused as well as a direct hit.
        if (!hostile && source.m_7639_() instanceof Player) return false;
        return super.m_6469_(source, amount);
    }

    public boolean m_142391_() { return false; }

    @Override
    public boolean m_6785_(double distance) { return true; }

    protected boolean m_8028_() { return false; }

    public @Nullable UUID owner() { return owner; }
    public boolean isEcho() { return hostile; }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }
}
