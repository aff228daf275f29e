/*
 * Lets the bestiary item open a player's pages. On the side where f_46443_ is false, a
 * ServerPlayer user gets Pages.open, and both sides return the held stack with f_46443_ passed as
 * the flag.
 */
package xyz.fennerix.wiht.folk;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The bestiary. Using it opens the player's pages. */
public class BestiaryItem extends Item {
	public BestiaryItem(Properties p) { super(p); }

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level lvl, Player player, InteractionHand hand) {
		if (!lvl.f_46443_ && player instanceof ServerPlayer p) Pages.open(p);
		return InteractionResultHolder.m_19092_(player.m_21120_(hand), lvl.f_46443_);
	}
}
