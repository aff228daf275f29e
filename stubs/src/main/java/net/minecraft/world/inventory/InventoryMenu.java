/* Stand-in for Minecraft's InventoryMenu (1.20.1, SRG names): the player's own inventory screen, open whenever no other menu is. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);

    public InventoryMenu() { super(null, 0); }

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i));
    }

    /** getCraftSlots: the 2x2 grid */
    public CraftingContainer m_39730_() { return craftSlots; }

    /** quickMoveStack: nothing moves in the stand-in's inventory screen */
    @Override
    public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }

    /** stillValid */
    @Override
    public boolean m_6875_(Player player) { return true; }
}
