/*
 * Makes an item that, when used, sends the reading from Signs.read to the user's chat in italic
 * gold and puts the item on a cooldown for that player. The message and cooldown happen only on
 * the server; the client use just returns the held stack. The tooltip is one translated line in
 * grey italics.
 */
package xyz.fennerix.storms.weder;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The almanac: reading it writes the player's own weather reading
 *  ({@link Signs#read}) to chat, one reading per {@value #COOLDOWN} ticks.
 */
public final class AlmanacItem extends Item {

    /**
     * In ticks, so about two seconds at the normal 20 ticks a second between readings by the same
     * player.
     */
    private static final int COOLDOWN = 40;

    public AlmanacItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack book = player.m_21120_(hand);
        // This test keeps the work to the server's copy of the player. It also supplies the
        // ServerPlayer that sending the message needs.
        if (player instanceof ServerPlayer reader) {
            // the reading is made on the server, where the weather is
            reader.m_213846_(Signs.read(reader)
                    .m_6881_()
                    .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GOLD));
            reader.m_36335_().m_41524_(this, COOLDOWN);
        }
        return InteractionResultHolder.m_19092_(book, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.auren_storms.almanac.tooltip")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
