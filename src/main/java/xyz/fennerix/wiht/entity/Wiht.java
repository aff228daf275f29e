/*
 * Supplies the shared base for the wiht mobs. Every 40 ticks the server asks WihtConfig whether
 * the subclass's kind() is enabled and calls vanish() if it is not. The class also provides a
 * day-time night test, a vanish that puffs particles and removes the entity, and a far despawn
 * threshold that subclasses may override.
 */
package xyz.fennerix.wiht.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.WihtConfig;

/**
 * Base for the wiht mobs. Each kind can be switched off in the config; a disabled wiht vanishes.
 */
public abstract class Wiht extends PathfinderMob {

    protected Wiht(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** Identifier of this kind for the config toggle. */
    public abstract String kind();

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        // Checked every two seconds: a kind switched off in the config vanishes.
        if (this.f_19797_ % 40 == 0 && !WihtConfig.on(kind())) vanish();
    }

    /** Night is day time 12500 through 23500. */
    public static boolean night(Level level) {
        // Day time is folded into one 24000-tick day first, so the bounds hold on any day, and
        // both ends count as night.
        long t = level.m_46468_() % 24000L;
        return t >= 12500L && t <= 23500L;
    }

    protected boolean night() {
        return night(this.m_9236_());
    }

    /** A puff of particles, then the entity is removed. */
    public void vanish() {
        if (this.m_9236_() instanceof ServerLevel sl)
            sl.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + this.m_20206_() / 2.0F,
                    this.m_20189_(), 12, 0.3, 0.4, 0.3, 0.01);
        this.m_146870_();
    }

    @Override
    public boolean m_6785_(double distance) {
        // Compared with 128 squared, 16384, so the argument is taken as a squared distance: 130
        // blocks gives 16900 and passes.
        return distance > 128.0 * 128.0;
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

    protected BlockPos below() {
        return this.m_20183_().m_7495_();
    }
}
