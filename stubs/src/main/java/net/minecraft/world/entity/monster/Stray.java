/* Stand-in for Minecraft's Stray (1.20.1, SRG names): the cold skeleton. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Stray extends Monster {
    public Stray(EntityType<? extends Stray> type, Level level) { super(type, level); }
}
