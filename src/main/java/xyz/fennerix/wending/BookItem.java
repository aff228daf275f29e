/*
 * Item form of the Unfinished Work: use passes the held stack to Book.open, and the tooltip reads
 * the owner name that Book.grant wrote onto the stack.
 */
package xyz.fennerix.wending;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Unfinished Work. Right-click opens it; the tooltip names the character it is bound to.
 */
public final class BookItem extends Item {
    public BookItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Book.open runs only where f_46443_ is false and the player is a ServerPlayer; the other
        // side only returns the result below.
        if (!level.f_46443_ && player instanceof ServerPlayer p) {
            // Book.open throws for a disabled book or a stack bound to another character; its
            // message goes to the player through m_5661_ with true, and the stack is returned
            // unchanged.
            try {
                Book.open(p, stack);
            } catch (IllegalArgumentException e) {
                p.m_5661_(Component.m_237113_(e.getMessage()), true);
            }
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Only the stored owner name is read, not the character id, so a stack with no tag or no
        // name shows the crown line alone.
        String name = stack.m_41782_() ? stack.m_41783_().m_128461_("auren_wending_owner_name") : "";
        lines.add(Component.m_237115_("item.auren_wending.unfinished_work.crown")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        if (!name.isEmpty())
            lines.add(Component.m_237110_("auren_wending.book.bound", name)
                    .m_130940_(ChatFormatting.DARK_GREEN));
    }
}
