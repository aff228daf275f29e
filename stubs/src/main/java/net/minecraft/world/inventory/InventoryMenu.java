/* Stand-in for Minecraft's InventoryMenu (1.20.1, SRG names): the player's own inventory, the menu open when no other is. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i));
    }

    @Override
    public boolean m_6875_(Player player) { return true; }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);

    public InventoryMenu() { super(null, 0); }

    /** getCraftSlots: the 2x2 grid */
    public CraftingContainer m_39730_() { return craftSlots; }
}
