/* Stand-in for Minecraft's SmokerMenu (1.20.1, SRG names): a smoker's screen; the mods test the open menu for it by type. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SmokerMenu extends AbstractContainerMenu {
    public SmokerMenu(MenuType<?> type, int id) { super(type, id); }

    /** quickMoveStack: nothing moves. */
    @Override
    public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }

    /** stillValid */
    @Override
    public boolean m_6875_(Player player) { return true; }
}
