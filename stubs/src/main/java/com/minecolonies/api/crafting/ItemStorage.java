/* Stand-in for MineColonies' ItemStorage: one kind of item, as a stack. */
package com.minecolonies.api.crafting;

import net.minecraft.world.item.ItemStack;

public class ItemStorage {
    private final ItemStack stack;

    public ItemStorage(ItemStack stack) { this.stack = stack.m_41777_(); }

    public ItemStack getItemStack() { return stack; }
}
