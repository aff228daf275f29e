/*
 * Declares the jenny_greenteeth creature as a plain Beast whose id() returns "jenny_greenteeth",
 * the string shared with Kinds.IDS and CreaturesClient.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;

public class JennyGreenteeth extends Beast {
    public JennyGreenteeth(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "jenny_greenteeth"; }
}
