/* Stand-in for Forge's ItemStackHandler: an item handler over its own array of stacks, saved as {Items, Size}. */
package net.minecraftforge.items;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Forge's handler, this one has no onContentsChanged hook or deserializeNBT, so changes
 * raise no callback and saved contents cannot be read back; a bad slot index gives
 * ArrayIndexOutOfBoundsException, not Forge's own range message.
 */
public class ItemStackHandler implements IItemHandlerModifiable {
    protected ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack present = stacks[slot];
        if (amount <= 0 || present.m_41619_()) return ItemStack.f_41583_;
        int n = Math.min(amount, present.m_41613_());
        if (!simulate) {
            stacks[slot] = n == present.m_41613_() ? ItemStack.f_41583_ : present.m_255036_(present.m_41613_() - n);
        }
        return present.m_255036_(n);
    }

    @Override
    public int getSlotLimit(int slot) { return 64; }

    @Override
    public int getSlots() { return stacks.length; }

    @Override
    public ItemStack getStackInSlot(int slot) { return stacks[slot]; }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !isItemValid(slot, stack)) return stack;
        ItemStack present = stacks[slot];
        if (!present.m_41619_() && !ItemHandlerHelper.canItemStacksStack(present, stack)) return stack;
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_()) - present.m_41613_();
        if (limit <= 0) return stack;
        int n = Math.min(limit, stack.m_41613_());
        if (!simulate) stacks[slot] = stack.m_255036_(present.m_41613_() + n);
        return n == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - n);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) { return true; }

    /** The filled slots as {Slot, id, Count, tag} under Items, and the size. */
    public CompoundTag serializeNBT() {
        ListTag list = new ListTag();
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i].m_41619_()) continue;
            CompoundTag slot = new CompoundTag();
            slot.m_128405_("Slot", i);
            list.add(stacks[i].m_41739_(slot));
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", list);
        tag.m_128405_("Size", stacks.length);
        return tag;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) { stacks[slot] = stack; }
}
