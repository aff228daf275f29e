/*
 * Declares the hut_witch creature as a plain Beast whose id() returns "hut_witch", matching
 * Kinds.IDS and its client registration.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class HutWitch extends Beast {
    public HutWitch(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "hut_witch"; }
}
