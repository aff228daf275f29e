/*
 * Defines the rite fragment item. of builds a stack whose tag holds a rite id and a hint line
 * number. Using the item looks the rite up in RiteData.rites and sends the chosen hint line to the
 * player as gray italic text in quotes. Since the stack stores only the id and the number, the
 * text shown follows whatever set of rites the last successful load left in place. The tooltip
 * adds one fixed line keyed item.auren_blot.rite_fragment.hint, whatever the stack's tag holds.
 */
package xyz.fennerix.blot;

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
 * A fragment of a rite, naming the rite (NBT "rite") and which hint line it carries
 * (NBT "line"); right-clicking it shows that line to the holder.
 */
public final class RiteFragmentItem extends Item {

    public RiteFragmentItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    /** A fragment of the given rite carrying hint line number line; the line wraps around the rite's hint count when read. */
    public static ItemStack of(String rite, int line) {
        // The line number is stored as given, with no range check; reading wraps it.
        ItemStack stack = new ItemStack(AurenBlot.FRAGMENT.get());
        stack.m_41784_().m_128359_("rite", rite);
        stack.m_41783_().m_128405_("line", line);
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When level.f_46443_ is set, the stack is returned at once without reading its tag.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        RiteData.Rite rite = stack.m_41782_()
                ? RiteData.rites.get(stack.m_41783_().m_128461_("rite")) : null;
        // An unknown rite id, a stack with no tag, or a rite with no hint lines all return without
        // sending a message.
        if (rite == null || rite.hint.isEmpty()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        int line = Math.floorMod(stack.m_41783_().m_128451_("line"), rite.hint.size());
        ((ServerPlayer) player).m_213846_(Component.m_237113_("“" + rite.hint.get(line) + "”")
                .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY));
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @javax.annotation.Nullable Level level,
                        java.util.List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.auren_blot.rite_fragment.hint")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
