/* Stand-in for Forge's ItemHandlerHelper: putting a stack into a handler, onto matching stacks first. */
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        return !a.m_41619_() && !b.m_41619_() && ItemStack.m_150942_(a, b);
    }

    public static ItemStack copyStackWithSize(ItemStack stack, int size) {
        return size == 0 ? ItemStack.f_41583_ : stack.m_255036_(size);
    }

    /** Inserts into slots holding the same item first, then into empty ones; returns what did not fit. */
    public static ItemStack insertItemStacked(IItemHandler handler, ItemStack stack, boolean simulate) {
        if (handler == null || stack.m_41619_()) return stack;
        if (stack.m_41741_() <= 1) {
            for (int i = 0; i < handler.getSlots() && !stack.m_41619_(); i++) stack = handler.insertItem(i, stack, simulate);
            return stack;
        }
        for (int i = 0; i < handler.getSlots() && !stack.m_41619_(); i++)
            if (canItemStacksStack(handler.getStackInSlot(i), stack)) stack = handler.insertItem(i, stack, simulate);
        for (int i = 0; i < handler.getSlots() && !stack.m_41619_(); i++)
            if (handler.getStackInSlot(i).m_41619_()) stack = handler.insertItem(i, stack, simulate);
        return stack;
    }

    public static void giveItemToPlayer(Player player, ItemStack stack) {
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) player.m_36176_(stack, false);
    }
}
