/*
 * The surveyor's rod item. It has no use of its own: while a player holds it in either hand,
 * LandAccess draws the outlines of the registered plots around them.
 */
package xyz.fennerix.auren.land;

import net.minecraft.world.item.Item;

/** Held in either hand, shows the plot outlines nearby (see {@link LandAccess}). */
public final class SurveyorsRod extends Item {
    public SurveyorsRod(Item.Properties properties) {
        super(properties);
    }
}
