/* Stand-in for Forge's ItemHandlerHelper: handing a stack to a player, dropping what does not fit. */
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    public static void giveItemToPlayer(Player player, ItemStack stack) {
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) player.m_36176_(stack, false);
    }
}
