/* Stand-in for MineColonies' InventoryUtils: putting a whole stack into a block entity's items. */
package com.minecolonies.api.util;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

public final class InventoryUtils {
    private InventoryUtils() {}

    /** Puts the stack in if all of it fits, and says whether it did. */
    public static boolean addItemStackToProvider(BlockEntity provider, ItemStack stack) {
        IItemHandler h = provider.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (h == null) return false;
        ItemStack left = stack.m_41777_();
        for (int i = 0; i < h.getSlots() && !left.m_41619_(); i++) left = h.insertItem(i, left, true);
        if (!left.m_41619_()) return false;
        left = stack.m_41777_();
        for (int i = 0; i < h.getSlots() && !left.m_41619_(); i++) left = h.insertItem(i, left, false);
        return true;
    }
}
