/*
 * Declares the gwyllgi creature as a plain Beast whose id() returns "gwyllgi", the string shared
 * with Kinds.IDS and CreaturesClient.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class Gwyllgi extends Beast {
    public Gwyllgi(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "gwyllgi"; }
}
