/*
 * Declares the cu_sith creature as a Beast whose id() returns "cu_sith", the same string used in
 * Kinds.IDS and CreaturesClient.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class CuSith extends Beast {
    public CuSith(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "cu_sith"; }
}
