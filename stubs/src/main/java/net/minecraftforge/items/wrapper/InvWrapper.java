/* Stand-in for Forge's InvWrapper: a Container's slots seen as an item handler. */
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;

public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack present = inv.m_8020_(slot);
        if (amount <= 0 || present.m_41619_()) return ItemStack.f_41583_;
        int n = Math.min(amount, present.m_41613_());
        if (simulate) return present.m_255036_(n);
        ItemStack taken = inv.m_7407_(slot, n);
        inv.m_6596_();
        return taken;
    }

    public Container getInv() { return inv; }

    /**
     * Fixed at 64 here, where Forge's wrapper returns the container's getMaxStackSize().
     */
    @Override
    public int getSlotLimit(int slot) { return 64; }

    @Override
    public int getSlots() { return inv.m_6643_(); }

    @Override
    public ItemStack getStackInSlot(int slot) { return inv.m_8020_(slot); }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return stack;
        ItemStack present = inv.m_8020_(slot);
        if (!present.m_41619_() && !ItemHandlerHelper.canItemStacksStack(present, stack)) return stack;
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_()) - present.m_41613_();
        if (limit <= 0) return stack;
        int n = Math.min(limit, stack.m_41613_());
        if (!simulate) {
            inv.m_6836_(slot, stack.m_255036_(present.m_41613_() + n));
            inv.m_6596_();
        }
        return n == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - n);
    }

    /**
     * Always true here, and insertItem does not ask either, where Forge's wrapper asks the
     * container's canPlaceItem.
     */
    @Override
    public boolean isItemValid(int slot, ItemStack stack) { return true; }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) { inv.m_6836_(slot, stack); }
}
