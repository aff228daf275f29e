/* Stand-in for Minecraft's Chicken (1.20.1, SRG names): a chicken. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) { super(type, level); }
}
