/*
 * Declares the each_uisge creature as a Beast whose id() returns "each_uisge", the same string
 * CreaturesClient uses for layer and texture.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class EachUisge extends Beast {
    public EachUisge(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "each_uisge"; }
}
