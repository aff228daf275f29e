/*
 * Defines the wulver creature as a Beast subclass whose id() returns "wulver" and whose constructor
 * passes straight to Beast.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class Wulver extends Beast {
    public Wulver(EntityType<? extends PathfinderMob> t, Level l) { super(t, l); }
    @Override public String id() { return "wulver"; }
}
