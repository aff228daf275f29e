/*
 * Declares the erlking creature as a plain Beast whose id() returns "erlking", the string shared
 * with Kinds.IDS and CreaturesClient.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class Erlking extends Beast {
    public Erlking(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "erlking"; }
}
