/* Stand-in for Minecraft's ItemEntity (1.20.1, SRG names): a stack lying in the world. */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        item = stack;
    }

    /** setItem */
    public void m_32045_(ItemStack stack) { item = stack; }

    /** getItem */
    public ItemStack m_32055_() { return item; }

    /** setDefaultPickUpDelay */
    public void m_32060_() { pickupDelay = 10; }

    /** setDefaultPickUpDelay */
    public void m_32061_() { pickupDelay = 10; }

    /** setUnlimitedLifetime: it never despawns. */
    public void m_149678_() { unlimitedLifetime = true; }

    /** Whether it never despawns. */
    public boolean unlimitedLifetime;
}
