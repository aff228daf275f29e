/* Stand-in for Minecraft's Inventory (1.20.1, SRG names): a player's 36 main slots, 4 armour slots and the offhand, as one container. */
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Maps container slots 0-40 onto the 36 main, 4 armour and 1 offhand stacks through at(), so slots
 * past 40 read empty and writes there do nothing; saved slot bytes are 0-35, 100-103 and 150.
 */
public class Inventory implements Container {
    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected */
    public int f_35977_;
    /** player */
    public final Player f_35978_;

    public Inventory(Player player) { this.f_35978_ = player; }

    /** placeItemBackInInventory: what does not fit is dropped at the player. */
    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    /** countItem */
    public int m_18947_(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) if (m_8020_(i).m_150930_(item)) n += m_8020_(i).m_41613_();
        return n;
    }

    /** clearOrCountMatchingItems: removes up to max (all when negative) of the matching items; returns how many. */
    public int m_36022_(java.util.function.Predicate<ItemStack> test, int max, Container craft) {
        // Minecraft also clears the crafting container and the cursor stack, and for max 0 counts
        // without removing; this stub ignores craft and the cursor, and max 0 returns 0.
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

    /** add: as much as fits, taken off the stack; true when anything went in. */
    public boolean m_36054_(ItemStack stack) {
        // This stub fills main slots from the first, unlike Minecraft, which first tops up the
        // selected slot and the offhand.
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        for (ItemStack slot : f_35974_) {
            if (stack.m_41619_()) break;
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack) && slot.m_41613_() < slot.m_41741_()) {
                int n = Math.min(stack.m_41613_(), slot.m_41741_() - slot.m_41613_());
                slot.m_41769_(n);
                stack.m_41774_(n);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int n = Math.min(stack.m_41613_(), stack.m_41741_());
                f_35974_.set(i, stack.m_255036_(n));
                stack.m_41774_(n);
            }
        }
        return stack.m_41613_() < before;
    }

    /** getSelected */
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }

    private Object[] at(int slot) {
        for (List<ItemStack> part : List.of(f_35974_, f_35975_, f_35976_)) {
            if (slot < part.size()) return new Object[] {part, slot};
            slot -= part.size();
        }
        return null;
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

    @Override
    public void m_6211_() { f_35974_.clear(); f_35975_.clear(); f_35976_.clear(); }

    /**
     * Minecraft instead requires the owner to be present and within 8 blocks of player; here only
     * the owner itself passes.
     */
    @Override
    public boolean m_6542_(Player player) { return player == f_35978_; }

    /**
     * Empty here; Minecraft counts each change.
     */
    @Override
    public void m_6596_() {}

    @Override
    public int m_6643_() { return 41; }

    @Override
    @SuppressWarnings("unchecked")
    public void m_6836_(int slot, ItemStack stack) {
        Object[] a = at(slot);
        if (a != null) ((List<ItemStack>) a[0]).set((int) a[1], stack);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ItemStack m_7407_(int slot, int count) {
        Object[] a = at(slot);
        return a == null ? ItemStack.f_41583_ : ContainerHelper.m_18969_((List<ItemStack>) a[0], (int) a[1], count);
    }

    @Override
    public boolean m_7983_() { return f_35974_.stream().allMatch(ItemStack::m_41619_) && f_35975_.stream().allMatch(ItemStack::m_41619_) && f_35976_.get(0).m_41619_(); }

    @Override
    @SuppressWarnings("unchecked")
    public ItemStack m_8016_(int slot) {
        Object[] a = at(slot);
        return a == null ? ItemStack.f_41583_ : ContainerHelper.m_18966_((List<ItemStack>) a[0], (int) a[1]);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ItemStack m_8020_(int slot) {
        Object[] a = at(slot);
        return a == null ? ItemStack.f_41583_ : ((List<ItemStack>) a[0]).get((int) a[1]);
    }

    /** save: each stack with its slot (main 0-35, armour 100-103, offhand 150) */
    public net.minecraft.nbt.ListTag m_36026_(net.minecraft.nbt.ListTag list) {
        int[] base = {0, 100, 150};
        List<List<ItemStack>> parts = List.of(f_35974_, f_35975_, f_35976_);
        for (int p = 0; p < 3; p++) {
            for (int i = 0; i < parts.get(p).size(); i++) {
                ItemStack s = parts.get(p).get(i);
                if (s.m_41619_()) continue;
                net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
                t.m_128344_("Slot", (byte) (base[p] + i));
                s.m_41739_(t);
                list.add(t);
            }
        }
        return list;
    }

    /** load: the stacks back into their slots; the rest is emptied */
    public void m_36035_(net.minecraft.nbt.ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag t = list.m_128728_(i);
            int slot = t.m_128451_("Slot") & 255;
            ItemStack s = ItemStack.m_41712_(t);
            if (slot < f_35974_.size()) f_35974_.set(slot, s);
            else if (slot >= 100 && slot < 100 + f_35975_.size()) f_35975_.set(slot - 100, s);
            else if (slot == 150) f_35976_.set(0, s);
        }
    }
}
