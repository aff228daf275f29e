/*
 * Defines the green_knight Beast, whose m_6469_ override hands the whole decision to
 * Powers.greenKnightHurt instead of Beast's own handling.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;
import xyz.fennerix.wiht.folk.Powers;

public class GreenKnight extends Beast {
    public GreenKnight(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "green_knight"; }
    // Damage handling is delegated to Powers on the server side only.
    @Override public boolean m_6469_(DamageSource s, float a) {
        // Returns false without consulting Powers whenever the level's f_46443_ flag is set.
        // Otherwise the result is exactly what Powers.greenKnightHurt returns, and super.m_6469_
        // is never called.
        return !m_9236_().f_46443_ && Powers.greenKnightHurt(this, s);
    }
}
