/* Stand-in for Minecraft's MenuAccess (1.20.1, SRG names): a screen that shows a menu. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    /** getMenu */
    T m_6262_();
}
