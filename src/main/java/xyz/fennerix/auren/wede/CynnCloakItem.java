/*
 * Names a cynn cloak after the house string stamped on it by Garments, and keeps the plain item
 * name when that tag is absent.
 */
package xyz.fennerix.auren.wede;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The cynn cloak: a cloak stamped with a house, built by
 * {@link Garments#cynnCloak}; named after that house when stamped.
 */
public final class CynnCloakItem extends Item {
    public CynnCloakItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        String house = Garments.house(stack);
        return house == null
                ? super.m_7626_(stack)
                : Component.m_237110_("item.auren.cynn_cloak.of", house);
    }
}
