/* Stand-in for Minecraft's Inventory (1.20.1, SRG names): a player's 36 main slots, 4 armour slots and the offhand; slot numbers run main, armour, offhand. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /** items */
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    /** armor */
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    /** offhand */
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    /** selected */
    public int f_35977_;
    /** player */
    public final Player f_35978_;

    public Inventory(Player player) { this.f_35978_ = player; }

    private List<ItemStack> list(int slot) { return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_; }

    private int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    /** placeItemBackInInventory: what does not fit is dropped. */
    public void m_150079_(ItemStack stack) { if (!m_36054_(stack)) f_35978_.m_36176_(stack, false); }

    /** countItem */
    public int m_18947_(Item item) {
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) if (m_8020_(i).m_150930_(item)) n += m_8020_(i).m_41613_();
        return n;
    }

    /** clearOrCountMatchingItems: removes up to max (all when negative) of the matching items; returns how many. */
    public int m_36022_(Predicate<ItemStack> test, int max, Container craft) {
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (s.m_41619_() || !test.test(s)) continue;
            int take = max < 0 ? s.m_41613_() : Math.min(s.m_41613_(), max - n);
            s.m_41774_(take);
            n += take;
            if (s.m_41619_()) m_6836_(i, ItemStack.f_41583_);
            if (max >= 0 && n >= max) break;
        }
        return n;
    }

    /** findSlotMatchingItem: a main slot holding the same item and tag, or -1. */
    public int m_36030_(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) if (!f_35974_.get(i).m_41619_() && ItemStack.m_150942_(stack, f_35974_.get(i))) return i;
        return -1;
    }

    /** add: merges into like stacks, then empty main slots; false (the stack left with what did not fit) when full. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
                int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(move);
                stack.m_41774_(move);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        return stack.m_41619_();
    }

    /** getFreeSlot */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /** contains */
    public boolean m_36063_(ItemStack stack) {
        for (int i = 0; i < m_6643_(); i++) if (!m_8020_(i).m_41619_() && ItemStack.m_150942_(m_8020_(i), stack)) return true;
        return false;
    }

    /** clearContent */
    @Override
    public void m_6211_() { for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_); }

    /** stillValid */
    @Override
    public boolean m_6542_(Player player) { return player == f_35978_; }

    /** setChanged */
    @Override
    public void m_6596_() {}

    /** getContainerSize */
    @Override
    public int m_6643_() { return 41; }

    /** setItem */
    @Override
    public void m_6836_(int slot, ItemStack stack) { list(slot).set(index(slot), stack); }

    /** removeItem */
    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_()) return ItemStack.f_41583_;
        ItemStack out = s.m_255036_(Math.min(count, s.m_41613_()));
        s.m_41774_(out.m_41613_());
        if (s.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return out;
    }

    /** isEmpty */
    @Override
    public boolean m_7983_() {
        for (int i = 0; i < m_6643_(); i++) if (!m_8020_(i).m_41619_()) return false;
        return true;
    }

    /** removeItemNoUpdate */
    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack s = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return s;
    }

    /** getItem */
    @Override
    public ItemStack m_8020_(int slot) { return list(slot).get(index(slot)); }
}
