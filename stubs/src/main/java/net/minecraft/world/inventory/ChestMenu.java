/* Stand-in for Minecraft's ChestMenu (1.20.1, SRG names): rows of nine slots of a container above the player's inventory; closing it tells the container. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        this.container = container;
        this.rows = rows;
        container.m_5856_(inventory.f_35978_);
        for (int i = 0; i < rows * 9; i++) m_38897_(new Slot(container, i));
        // Inventory indices are added as 0 to 35, so the hotbar comes first; Minecraft adds 9 to
        // 35, then the hotbar.
        for (int i = 0; i < 36; i++) m_38897_(new Slot(inventory, i));
    }

    /** threeRows */
    public static ChestMenu m_39237_(int id, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.f_39959_, id, inventory, container, 3);
    }

    /** getContainer */
    public Container m_39261_() { return container; }

    @Override
    public boolean m_6875_(Player player) { return container.m_6542_(player); }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }

    /** quickMoveStack: between the container and the inventory, whole stacks. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) return ItemStack.f_41583_;
        int from = index < rows * 9 ? rows * 9 : 0, to = index < rows * 9 ? f_38839_.size() : rows * 9;
        for (int i = from; i < to; i++) {
            // Only empty slots take the stack, and only whole; Minecraft also merges into matching
            // stacks and moves parts.
            if (f_38839_.get(i).m_7993_().m_41619_()) {
                f_38839_.get(i).m_5852_(stack);
                slot.m_5852_(ItemStack.f_41583_);
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}
