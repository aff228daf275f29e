/* Stand-in for Minecraft's Cow (1.20.1, SRG names): a cow, fed on wheat. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) { super(type, level); }

    @Override
    public boolean m_6898_(ItemStack stack) { return stack.m_150930_(Items.f_42405_); }
}
