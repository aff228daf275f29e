/* Stand-in for Curios' IDynamicStackHandler: a fixed row of item stacks. */
package top.theillusivec4.curios.api.type.inventory;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/**
 * The length is fixed at construction here, unlike Curios' handler, which can grow and shrink.
 */
public class IDynamicStackHandler {
    private final ItemStack[] stacks;

    public IDynamicStackHandler(int slots) {
        stacks = new ItemStack[slots];
        Arrays.fill(stacks, ItemStack.f_41583_);
    }

    public int getSlots() {
        return stacks.length;
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
    }
}
