/*
 * Declares the krampus creature as a plain Beast whose id() returns "krampus", matching its
 * Kinds.IDS entry and client registration.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class Krampus extends Beast {
    public Krampus(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "krampus"; }
}
