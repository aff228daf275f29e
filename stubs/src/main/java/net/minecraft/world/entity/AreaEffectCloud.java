/* Stand-in for Minecraft's AreaEffectCloud (1.20.1, SRG names): a lingering cloud that gives its effects to those inside. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private int color;
    private int duration = 600;
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private LivingEntity owner;
    private float radius = 3.0f;
    private float radiusPerTick;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.f_19847_, level);
        m_6034_(x, y, z);
    }

    /** The effects it gives. */
    public List<MobEffectInstance> effects() { return effects; }

    /** setRadius */
    public void m_19712_(float radius) { this.radius = radius; }

    /** setFixedColor */
    public void m_19714_(int color) { this.color = color; }

    /** addEffect */
    public void m_19716_(MobEffectInstance effect) { effects.add(effect); }

    /** setOwner */
    public void m_19718_(LivingEntity owner) { this.owner = owner; }

    /** setDuration */
    public void m_19734_(int duration) { this.duration = duration; }

    /** setRadiusPerTick */
    public void m_19738_(float perTick) { this.radiusPerTick = perTick; }

    /** getRadius */
    public float m_19743_() { return radius; }

    /** tick: grows or shrinks, and is gone when its time is up. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        radius += radiusPerTick;
        if (f_19797_ >= duration || radius <= 0) m_146870_();
    }
}
