/*
 * Declares the house_kobold creature as a Beast of its own, separate from Kobold, whose id()
 * returns "house_kobold".
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class HouseKobold extends Beast {
    public HouseKobold(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "house_kobold"; }
}
