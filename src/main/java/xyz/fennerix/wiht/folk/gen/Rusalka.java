/*
 * Defines the rusalka creature as a Beast subclass whose id() returns "rusalka" and whose constructor
 * passes straight to Beast.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class Rusalka extends Beast {
    public Rusalka(EntityType<? extends PathfinderMob> t, Level l) { super(t, l); }
    @Override public String id() { return "rusalka"; }
}
