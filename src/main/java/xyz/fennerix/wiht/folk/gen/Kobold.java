/*
 * Declares the kobold creature as a plain Beast whose id() returns "kobold", kept apart from the
 * house_kobold id.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class Kobold extends Beast {
    public Kobold(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "kobold"; }
}
