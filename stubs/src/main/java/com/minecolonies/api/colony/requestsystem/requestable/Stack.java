/* Stand-in for MineColonies' Stack request: so many of one item. */
package com.minecolonies.api.colony.requestsystem.requestable;

import net.minecraft.world.item.ItemStack;

public class Stack implements IDeliverable {
    private final ItemStack stack;

    public Stack(ItemStack stack) { this.stack = stack.m_41777_(); }

    public int getCount() { return stack.m_41613_(); }

    public int getMinimumCount() { return stack.m_41613_(); }

    public ItemStack getStack() { return stack; }

    /**
     * Compares the item only; MineColonies' Stack also checks damage and NBT.
     */
    public boolean matches(ItemStack other) { return other.m_150930_(stack.m_41720_()); }
}
