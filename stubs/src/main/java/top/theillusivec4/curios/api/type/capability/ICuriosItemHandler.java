/* Stand-in for Curios' ICuriosItemHandler: an entity's curio slot types (one slot each, made when first named), saved as Curios saves them. */
package top.theillusivec4.curios.api.type.capability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new TreeMap<>();
    /** Stacks that could not be placed by the last load, dropped by handleInvalidStacks. */
    private final List<ItemStack> invalid = new ArrayList<>();

    public Map<String, ICurioStacksHandler> getCurios() {
        return curios;
    }

    /**
     * An identifier not seen before gets a new one-slot handler here, so the Optional is never
     * empty; Curios gives an empty Optional for a slot type the entity does not have.
     */
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.of(curios.computeIfAbsent(identifier, k -> new ICurioStacksHandler(1)));
    }

    /**
     * Here the stacks a load could not place are only forgotten; Curios hands them back to the
     * wearer instead.
     */
    public void handleInvalidStacks() {
        invalid.clear();
    }

    /** Reads the list saveInventory writes: each slot type's equipped and cosmetic stacks, by slot. */
    public void loadInventory(ListTag data) {
        curios.clear();
        for (Tag t : data) {
            CompoundTag type = (CompoundTag) t;
            ICurioStacksHandler handler = new ICurioStacksHandler(Math.max(1, type.m_128451_("Slots")));
            load(type.m_128469_("Stacks"), handler.getStacks());
            load(type.m_128469_("Cosmetics"), handler.getCosmeticStacks());
            curios.put(type.m_128461_("Identifier"), handler);
        }
    }

    private void load(CompoundTag tag, IDynamicStackHandler into) {
        for (Tag t : tag.m_128437_("Items", 10)) {
            CompoundTag item = (CompoundTag) t;
            int slot = item.m_128451_("Slot");
            ItemStack stack = ItemStack.m_41712_(item);
            if (slot < into.getSlots()) into.setStackInSlot(slot, stack);
            else invalid.add(stack);
        }
    }

    /** Each slot type as {Identifier, Slots, Stacks: {Items}, Cosmetics: {Items}}; clear empties the slots too. */
    public ListTag saveInventory(boolean clear) {
        ListTag out = new ListTag();
        for (Map.Entry<String, ICurioStacksHandler> e : curios.entrySet()) {
            CompoundTag type = new CompoundTag();
            type.m_128359_("Identifier", e.getKey());
            type.m_128405_("Slots", e.getValue().getSlots());
            type.m_128365_("Stacks", save(e.getValue().getStacks(), clear));
            type.m_128365_("Cosmetics", save(e.getValue().getCosmeticStacks(), clear));
            out.add(type);
        }
        return out;
    }

    private static CompoundTag save(IDynamicStackHandler stacks, boolean clear) {
        ListTag items = new ListTag();
        for (int i = 0; i < stacks.getSlots(); i++) {
            ItemStack stack = stacks.getStackInSlot(i);
            if (!stack.m_41619_()) {
                CompoundTag item = new CompoundTag();
                item.m_128405_("Slot", i);
                stack.m_41739_(item);
                items.add(item);
            }
            if (clear) stacks.setStackInSlot(i, ItemStack.f_41583_);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", items);
        return tag;
    }
}
