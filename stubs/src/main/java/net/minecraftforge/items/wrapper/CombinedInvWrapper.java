/* Stand-in for Forge's CombinedInvWrapper: several item handlers seen as one, their slots one after another. */
package net.minecraftforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Unlike Forge's wrapper, which fixes each handler's slot offset and the total when constructed,
 * this one sums getSlots() on every call, so a handler that later changes size shifts the slots
 * after it.
 */
public class CombinedInvWrapper implements IItemHandlerModifiable {
    protected final IItemHandlerModifiable[] itemHandler;

    public CombinedInvWrapper(IItemHandlerModifiable... itemHandler) { this.itemHandler = itemHandler; }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int h = handler(slot);
        return h < 0 ? ItemStack.f_41583_ : itemHandler[h].extractItem(slot - start(h), amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        int h = handler(slot);
        return h < 0 ? 0 : itemHandler[h].getSlotLimit(slot - start(h));
    }

    @Override
    public int getSlots() {
        int n = 0;
        for (IItemHandlerModifiable h : itemHandler) n += h.getSlots();
        return n;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int h = handler(slot);
        return h < 0 ? ItemStack.f_41583_ : itemHandler[h].getStackInSlot(slot - start(h));
    }

    /** The index of the handler that holds a slot, or -1. */
    private int handler(int slot) {
        for (int h = 0, start = 0; h < itemHandler.length; start += itemHandler[h].getSlots(), h++)
            if (slot >= start && slot < start + itemHandler[h].getSlots()) return h;
        return -1;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int h = handler(slot);
        return h < 0 ? stack : itemHandler[h].insertItem(slot - start(h), stack, simulate);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int h = handler(slot);
        return h >= 0 && itemHandler[h].isItemValid(slot - start(h), stack);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int h = handler(slot);
        if (h >= 0) itemHandler[h].setStackInSlot(slot - start(h), stack);
    }

    private int start(int handler) {
        int n = 0;
        for (int h = 0; h < handler; h++) n += itemHandler[h].getSlots();
        return n;
    }
}
