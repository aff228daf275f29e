/*
 * An item that eats or drinks like a normal one, depending on the drink flag, then gives the
 * player its container back.
 */
package xyz.fennerix.year;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** A food or drink that hands back its container once used up. */
public final class DrinkItem extends Item {
    /**
     * Item returned after use; the value Items.f_41852_ disables the return.
     */
    private final Item container;
    private final boolean drink;

    public DrinkItem(Properties props, Item container, boolean drink) {
        super(props);
        this.container = container;
        this.drink = drink;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return drink ? UseAnim.DRINK : UseAnim.EAT;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity who) {
        // Normal consumption runs first. If it left an empty stack, the container replaces it in
        // hand. Otherwise the container is added to the inventory, or passed to m_36176_ when that
        // fails. No container is given while the f_35937_ flag is set.
        ItemStack left = super.m_5922_(stack, level, who);
        if (who instanceof Player p && !p.m_150110_().f_35937_
                && container != Items.f_41852_) {
            ItemStack back = new ItemStack(container);
            if (left.m_41619_()) return back;
            if (!p.m_150109_().m_36054_(back)) p.m_36176_(back, false);
        }
        return left;
    }
}
