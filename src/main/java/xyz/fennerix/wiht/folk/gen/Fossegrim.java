/*
 * Declares the fossegrim creature as a Beast whose id() returns "fossegrim", matching its
 * Kinds.IDS entry and its client registration.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class Fossegrim extends Beast {
    public Fossegrim(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "fossegrim"; }
}
