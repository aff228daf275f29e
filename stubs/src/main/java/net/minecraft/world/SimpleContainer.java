/* Stand-in for Minecraft's SimpleContainer (1.20.1, SRG names): a plain container of a fixed number of slots. */
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    /** items */
    public final NonNullList<ItemStack> f_19147_;
    private final int size;

    public SimpleContainer(int size) {
        this.size = size;
        this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    /** addItem: merged into matching stacks, then empty slots; what does not fit is returned. */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack left = stack.m_41777_();
        for (int i = 0; i < size && !left.m_41619_(); i++) {
            ItemStack slot = f_19147_.get(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, left) && slot.m_41613_() < slot.m_41741_()) {
                int n = Math.min(left.m_41613_(), slot.m_41741_() - slot.m_41613_());
                slot.m_41769_(n);
                left.m_41774_(n);
            }
        }
        for (int i = 0; i < size && !left.m_41619_(); i++) {
            if (f_19147_.get(i).m_41619_()) {
                f_19147_.set(i, left);
                left = ItemStack.f_41583_;
            }
        }
        m_6596_();
        return left.m_41619_() ? ItemStack.f_41583_ : left;
    }

    @Override
    public void m_6211_() { f_19147_.clear(); m_6596_(); }

    @Override
    public boolean m_6542_(Player player) { return true; }

    /**
     * Does nothing here, while Minecraft's SimpleContainer tells each listener added through
     * addListener, which this stub lacks.
     */
    @Override
    public void m_6596_() {}

    @Override
    public int m_6643_() { return size; }

    /**
     * Stores the stack as given, while Minecraft trims a stack larger than the container's max
     * stack size.
     */
    @Override
    public void m_6836_(int slot, ItemStack stack) { f_19147_.set(slot, stack); m_6596_(); }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack taken = ContainerHelper.m_18969_(f_19147_, slot, count);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    /** fromTag: the stacks in order from the list. */
    public void m_7797_(net.minecraft.nbt.ListTag list) {
        m_6211_();
        // Puts the i-th entry in slot i and drops entries past size, while Minecraft passes each
        // non-empty stack through addItem, which merges matching stacks.
        for (int i = 0; i < list.size() && i < size; i++) f_19147_.set(i, ItemStack.m_41712_((net.minecraft.nbt.CompoundTag) list.get(i)));
    }

    /** createTag: the non-empty stacks in order. */
    public net.minecraft.nbt.ListTag m_7927_() {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (ItemStack s : f_19147_) if (!s.m_41619_()) list.add(s.m_41739_(new net.minecraft.nbt.CompoundTag()));
        return list;
    }

    @Override
    public boolean m_7983_() { return f_19147_.stream().allMatch(ItemStack::m_41619_); }

    @Override
    public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(f_19147_, slot); }

    @Override
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < size ? f_19147_.get(slot) : ItemStack.f_41583_; }
}
