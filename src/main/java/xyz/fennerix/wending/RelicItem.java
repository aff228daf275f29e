/*
 * Item that, when used on the server with the "oldRites" option on, reports a relic discovery for
 * the player and hands back the held stack unchanged.
 */
package xyz.fennerix.wending;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A relic item; using it with the old rites on discovers a forbidden relic. */
public final class RelicItem extends Item {
    public RelicItem() { super(new Item.Properties().m_41487_(1)); }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The ServerPlayer pattern limits the discovery to the server side, so the client half of
        // the use does nothing.
        if (Config.on("oldRites") && player instanceof ServerPlayer serverPlayer)
            Forbidden.discoverRelic(serverPlayer);
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }
}
