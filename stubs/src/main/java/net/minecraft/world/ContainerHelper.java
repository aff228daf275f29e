/* Stand-in for Minecraft's ContainerHelper (1.20.1, SRG names): moving stacks in and out of slot lists, and saving them as {Items:[{Slot, id, Count, tag}]}. */
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class ContainerHelper {
    private ContainerHelper() {}

    /** takeItem: the whole stack, leaving the slot empty. */
    public static ItemStack m_18966_(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.f_41583_;
        return items.set(slot, ItemStack.f_41583_);
    }

    /** removeItem: up to count from the slot. */
    public static ItemStack m_18969_(List<ItemStack> items, int slot, int count) {
        if (slot < 0 || slot >= items.size() || items.get(slot).m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack from = items.get(slot);
        ItemStack taken = from.m_255036_(Math.min(count, from.m_41613_()));
        from.m_41774_(taken.m_41613_());
        if (from.m_41619_()) items.set(slot, ItemStack.f_41583_);
        return taken;
    }

    /** saveAllItems */
    public static CompoundTag m_18973_(CompoundTag tag, NonNullList<ItemStack> items) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) continue;
            CompoundTag one = new CompoundTag();
            one.m_128344_("Slot", (byte) i);
            items.get(i).m_41739_(one);
            list.add(one);
        }
        tag.m_128365_("Items", list);
        return tag;
    }

    /** loadAllItems */
    public static void m_18980_(CompoundTag tag, NonNullList<ItemStack> items) {
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            int slot = one.m_128451_("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.m_41712_(one));
        }
    }
}
