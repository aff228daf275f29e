/*
 * Defines the cailleach Beast, whose damage intake is gated by Powers.cailleachHurt and whose tick
 * calls Powers.cailleachTick at a fixed interval.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;
import xyz.fennerix.wiht.folk.Powers;

public class Cailleach extends Beast {
    public Cailleach(EntityType<? extends PathfinderMob> t, Level l) { super(t, l); }
    @Override public String id() { return "cailleach"; }
    /** Damage is only taken server-side, and only when her powers let it through. */
    @Override public boolean m_6469_(DamageSource s, float a) {
        if (m_9236_().f_46443_ || !Powers.cailleachHurt(this, s, a)) return false;
        return super.m_6469_(s, a);
    }
    @Override public void m_8119_() {
        super.m_8119_();
        // Runs after the base tick, only when f_46443_ is false and f_19797_ is a multiple of 100,
        // so on ticks 0, 100, 200 and so on.
        if (!m_9236_().f_46443_ && f_19797_ % 100 == 0) Powers.cailleachTick(this);
    }
}
