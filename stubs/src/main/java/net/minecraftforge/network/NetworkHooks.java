/* Stand-in for Forge's NetworkHooks: opens a menu on the server for a player (and tells Forge's listeners it opened). */
package net.minecraftforge.network;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public final class NetworkHooks {
    private NetworkHooks() {}

    /**
     * openScreen: the menu opens; the block position is the extra data the client menu reads. In a client run
     * the client's own player then has the menu made on its side and the screen registered for its type opened.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        if (player.m_5893_(provider).isPresent()) {
            if (net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()
                    && player.m_20148_().equals(net.minecraftforge.network.simple.SimpleChannel.clientPlayer)) {
                net.minecraft.client.gui.screens.MenuScreens.open(player.f_36096_.m_6772_(), player.f_36096_.f_38840_,
                        provider.m_5446_(), new net.minecraft.network.FriendlyByteBuf().m_130064_(pos));
            }
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(player, player.f_36096_));
        }
    }

    /** openScreen without extra data. */
    public static void openScreen(ServerPlayer player, MenuProvider provider) { openScreen(player, provider, BlockPos.f_121853_); }
}
