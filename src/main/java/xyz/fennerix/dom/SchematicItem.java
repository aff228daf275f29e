/*
 * Defines a single-stack item whose meaning is held in its stack's tag. The tooltip stays empty
 * unless the tag has a "part" key. When it does, the tag's "latin" string is shown as plain text,
 * followed by a translatable hint line.
 */
package xyz.fennerix.dom;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A single-stack item whose schematic part lives in the stack's tag; the tooltip shows its
    inscription and how to use it. */
public final class SchematicItem extends Item {
    public SchematicItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // Stacks without a tag, or whose tag lacks "part", get no extra tooltip lines.
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_("part")) return;
        // The inscription is shown literally, not translated, in dark-red italics.
        lines.add(Component.m_237113_(tag.m_128461_("latin"))
                .m_130944_(ChatFormatting.ITALIC, ChatFormatting.DARK_RED));
        lines.add(Component.m_237115_("auren_dom.schematic.how").m_130940_(ChatFormatting.GRAY));
    }
}
