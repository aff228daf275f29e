/* Stand-in for Forge's IItemHandler: numbered slots that items can be put into and taken out of. */
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    /** Takes up to amount from a slot; with simulate nothing changes. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Puts a stack into a slot; returns what did not fit. With simulate nothing changes. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    boolean isItemValid(int slot, ItemStack stack);
}
