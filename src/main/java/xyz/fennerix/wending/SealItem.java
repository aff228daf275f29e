/*
 * An item that cannot be dropped and that empties itself when carried by any character other than
 * the one stored in its "character" tag; its tooltip shows that binding.
 */
package xyz.fennerix.wending;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The Bearer's Seal: a single, un-droppable item bound to one character. */
public final class SealItem extends Item {
    public SealItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        // Returning false refuses every drop, whatever the stack holds.
        return false;                         // un-droppable
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Owner binding (server): a seal bound to another character is destroyed on sight.
        if (entity instanceof ServerPlayer p && Mana.id(p) != null && stack.m_41782_()
                && !stack.m_41783_().m_128461_("character").equals(Mana.id(p)))
            stack.m_41764_(0);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // An untagged seal shows no binding line.
        if (stack.m_41782_()) tooltip.add(Component.m_237113_("Bound to character " + stack.m_41783_().m_128461_("character")));
    }
}
