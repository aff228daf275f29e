/*
 * Binds an item to a house and keeps an ordered list of its holders, each with a name and a
 * parting line. The data sits in a compound under TAG: a house string and a "holders" list of
 * compounds. bind starts that list with a single holder, and passOn sets the line of the last
 * holder and appends the next one. Both then call relore, which rebuilds the display lore from the
 * stored list, so the lore always follows the data.
 */
package xyz.fennerix.auren.yrfe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.wede.WedeRegistry;

/**
 * An heirloom: a made thing bound to a house, with a line of folk who have
 * held it in turn. Every hand that takes it over adds to that list, and the
 * lore shows each holder and the line left by those before.
 */
public final class Heirlooms {
    public static final String TAG = "auren_heirloom";

    private Heirlooms() {
    }

    public static boolean is(ItemStack stack) {
        // 10 is the compound tag type
        return stack.m_41782_() && stack.m_41783_().m_128425_(TAG, 10);
    }

    /**
     * A stack that is already bound is refused, so bind never replaces an existing house and
     * holder list through this check.
     */
    public static boolean canBind(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41741_() == 1
                && !stack.m_150930_(WedeRegistry.BROOCH.get())
                && !is(stack);
    }

    /**
     * Whatever sits under TAG is replaced; the first holder starts with an empty line.
     */
    public static void bind(ItemStack stack, String house, String holder) {
        CompoundTag h = new CompoundTag();
        h.m_128359_("house", house);
        ListTag holders = new ListTag();
        holders.add(holderTag(holder, ""));
        h.m_128365_("holders", holders);
        stack.m_41784_().m_128365_(TAG, h);
        relore(stack);
    }

    /** The current holder passes it on: their line is set, the new hand recorded. */
    public static void passOn(ItemStack stack, String line, String newHolder) {
        CompoundTag h = stack.m_41784_().m_128469_(TAG);
        ListTag holders = h.m_128437_("holders", 10);
        // Only the last entry gets the line. For example, [A] passed on with "keep it" to B
        // becomes [A:"keep it", B:""]. An empty list just gains the new holder.
        if (!holders.isEmpty()) holders.m_128728_(holders.size() - 1).m_128359_("line", line);
        holders.add(holderTag(newHolder, ""));
        h.m_128365_("holders", holders);
        stack.m_41783_().m_128365_(TAG, h);
        relore(stack);
    }

    /**
     * Returns [name, line] pairs in stored order, oldest first, or an empty list for an unbound
     * stack.
     */
    public static List<String[]> holders(ItemStack stack) {
        List<String[]> out = new ArrayList<>();
        if (!is(stack)) return out;
        for (Tag t : stack.m_41783_().m_128469_(TAG).m_128437_("holders", 10)) {
            CompoundTag c = (CompoundTag) t;
            out.add(new String[]{c.m_128461_("name"), c.m_128461_("line")});
        }
        return out;
    }

    private static CompoundTag holderTag(String name, String line) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("name", name);
        t.m_128359_("line", line);
        return t;
    }

    /**
     * Lore order is the house line, then each holder: the last uses the holds key in gray, earlier
     * ones the held key in dark gray, each followed by its indented line when non-empty. [A:"keep
     * it", B:""] shows house, held A, "  keep it", holds B.
     */
    private static void relore(ItemStack stack) {
        CompoundTag h = stack.m_41783_().m_128469_(TAG);
        ListTag lore = new ListTag();
        lore.add(line(Component.m_237110_("item.auren.heirloom.of", h.m_128461_("house"))
                .m_130938_(s -> s.m_178520_(0xA8842C).m_131155_(false))));
        List<String[]> holders = holders(stack);
        for (int i = 0; i < holders.size(); i++) {
            String[] who = holders.get(i);
            boolean now = i == holders.size() - 1;
            lore.add(line(Component.m_237110_(
                            now ? "item.auren.heirloom.holds" : "item.auren.heirloom.held", who[0])
                    .m_130938_(s -> s.m_131140_(now ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY)
                            .m_131155_(false))));
            if (!who[1].isEmpty()) {
                lore.add(line(Component.m_237113_("  " + who[1])
                        .m_130938_(s -> s.m_131140_(ChatFormatting.DARK_GRAY).m_131155_(true))));
            }
        }
        // The Lore list is rebuilt whole on every call rather than appended to.
        stack.m_41698_("display").m_128365_("Lore", lore);
    }

    /**
     * Each lore entry is a string tag holding the serialized component.
     */
    private static StringTag line(Component component) {
        return StringTag.m_129297_(Component.Serializer.m_130703_(component));
    }
}
