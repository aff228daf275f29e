/* Stand-in for Minecraft's MenuConstructor (1.20.1, SRG names): makes a menu for a player. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    /** createMenu */
    AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player);
}
