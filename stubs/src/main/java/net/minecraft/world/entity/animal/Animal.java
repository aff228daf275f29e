/* Stand-in for Minecraft's Animal (1.20.1, SRG names): a breedable animal. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    /** isFood: nothing by default. */
    public boolean m_6898_(net.minecraft.world.item.ItemStack stack) { return false; }

    /** canMate: another of the same kind. */
    public boolean m_7848_(Animal other) { return other != this && other.getClass() == getClass(); }
}
