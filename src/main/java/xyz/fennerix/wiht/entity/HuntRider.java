/*
 * A flying rider that moves in a straight line given by heading, which other code sets, and that
 * removes itself once Hunt.active reports false. The constructor turns on m_20242_(true) and
 * f_19794_, and each server tick it replaces its motion with heading and turns its yaw to match.
 * It refuses all damage except damage with one tag, and never takes fall damage.
 */
package xyz.fennerix.wiht.entity;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.wiht.Hunt;

/** A rider of the Wild Hunt: flies along its heading straight through blocks, takes no harm except
 *  from damage that bypasses invulnerability, and vanishes once its hunt is no longer active. */
public class HuntRider extends Wiht {

    /**
     * Motion applied every server tick. The zero default leaves it hanging in place until another
     * class sets it.
     */
    public Vec3 heading = Vec3.f_82478_;

    public HuntRider(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    /** Factory for the hunt's hounds. */
    public static HuntRider hound(EntityType<? extends PathfinderMob> type, Level level) {
        // Builds a plain HuntRider; a hound differs only by the entity type passed in.
        return new HuntRider(type, level);
    }

    @Override public String kind() { return "wild_hunt"; }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22279_, 0.4);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Invulnerable to every source except those tagged DamageTypeTags.f_268738_, so even its
        // 100 health is reachable only that way.
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_20068_() { return true; }
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // Checked before moving, so a rider of a finished hunt vanishes without taking one more
        // step.
        if (!Hunt.active(this)) { vanish(); return; }
        this.m_20256_(heading);
        // atan2(-x, z) in degrees gives the yaw. A heading of (0, 0, 1) gives 0, and (-1, 0, 0)
        // gives 90.
        this.m_146922_((float) (Math.atan2(-heading.f_82479_, heading.f_82481_) * 180.0 / Math.PI));
        // The two other rotation fields copy the yaw just set, so all three agree each tick.
        this.f_20883_ = this.m_146908_();
        this.f_20885_ = this.m_146908_();
    }
}
