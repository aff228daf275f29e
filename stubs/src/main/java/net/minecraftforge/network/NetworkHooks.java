/* Stand-in for Forge's NetworkHooks: opens a menu on the server for a player (and tells Forge's listeners it opened). */
package net.minecraftforge.network;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public final class NetworkHooks {
    private NetworkHooks() {}

    /** openScreen: the menu opens; the block position is the extra data a client menu would read. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        if (player.m_5893_(provider).isPresent()) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(player, player.f_36096_));
        }
    }

    /** openScreen without extra data. */
    public static void openScreen(ServerPlayer player, MenuProvider provider) { openScreen(player, provider, BlockPos.f_121853_); }
}
