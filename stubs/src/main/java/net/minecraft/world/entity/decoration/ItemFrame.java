/* Stand-in for Minecraft's ItemFrame (1.20.1, SRG names): a frame on a wall holding one item. */
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.f_41583_;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }

    /** getItem */
    public ItemStack m_31822_() { return item; }

    /** setItem */
    public void m_31805_(ItemStack stack) { item = stack; }
}
