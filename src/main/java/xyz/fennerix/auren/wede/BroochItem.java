/*
 * Defines the brooch item and the three tag keys it is built and checked by. of writes rank, rung
 * name and owner into a fresh stack. is compares the item, rank and owner, but ignores the name.
 * The display name uses the stored rung name when it is non-empty, and every brooch gets the same
 * bound tooltip line.
 */
package xyz.fennerix.auren.wede;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The brooch of a house rung, bound to one character. Built by
 * {@link Brooches}; the stack records the rung's rank, its name and the
 * owning character.
 */
public final class BroochItem extends Item {
    public static final String RUNG = "rung";
    public static final String RUNG_NAME = "rungName";
    public static final String OWNER = "owner";

    public BroochItem(Properties properties) {
        super(properties);
    }

    /** Builds the brooch stack for a rung and its owner. */
    public static ItemStack of(int rank, String rungName, String characterId) {
        ItemStack stack = new ItemStack(WedeRegistry.BROOCH.get());
        CompoundTag t = stack.m_41784_();
        t.m_128405_(RUNG, rank);
        t.m_128359_(RUNG_NAME, rungName);
        t.m_128359_(OWNER, characterId);
        return stack;
    }

    /** True if this stack is the brooch of exactly that rung and owner. */
    public static boolean is(ItemStack stack, int rank, String characterId) {
        CompoundTag t = stack.m_41783_();
        // The item test comes first and the null check precedes any read, so another item, or a
        // brooch with no tag, simply fails.
        return stack.m_150930_(WedeRegistry.BROOCH.get())
                && t != null && t.m_128451_(RUNG) == rank && characterId.equals(t.m_128461_(OWNER));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        // An empty stored name, which Brooches writes when the rung has no name, falls back to the
        // plain item name.
        return t != null && !t.m_128461_(RUNG_NAME).isEmpty()
                ? Component.m_237110_("item.auren.brooch.of", t.m_128461_(RUNG_NAME))
                : super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // The line is added regardless of the tag, so every brooch shows the same text.
        lines.add(Component.m_237115_("item.auren.brooch.bound")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
