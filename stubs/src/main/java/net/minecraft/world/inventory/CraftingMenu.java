/* Stand-in for Minecraft's CraftingMenu (1.20.1, SRG names): a crafting table's result slot (0), its three-by-three grid (1 to 9) and the player's inventory. */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CraftingMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final SimpleContainer grid = new SimpleContainer(9);
    private final SimpleContainer result = new SimpleContainer(1);

    public CraftingMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(null, id);
        this.access = access;
        m_38897_(new Slot(result, 0));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(grid, i));
        for (int i = 0; i < 36; i++) m_38897_(new Slot(inventory, i));
    }

    @Override
    public boolean m_6875_(Player player) { return true; }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}
