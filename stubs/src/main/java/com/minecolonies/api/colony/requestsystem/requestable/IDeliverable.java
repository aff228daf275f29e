/* Stand-in for MineColonies' IDeliverable: something asked for in a count, that a stack may match. */
package com.minecolonies.api.colony.requestsystem.requestable;

import net.minecraft.world.item.ItemStack;

public interface IDeliverable {
    int getCount();

    int getMinimumCount();

    boolean matches(ItemStack stack);
}
