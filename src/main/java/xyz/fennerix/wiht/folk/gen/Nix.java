/*
 * Defines the nix creature as a Beast subclass whose id() returns "nix" and whose constructor
 * passes straight to Beast.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class Nix extends Beast {
    public Nix(EntityType<? extends PathfinderMob> t, Level l) { super(t, l); }
    @Override public String id() { return "nix"; }
}
