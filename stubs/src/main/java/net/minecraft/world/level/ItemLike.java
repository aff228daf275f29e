/* Stand-in for Minecraft's ItemLike (1.20.1, SRG names): anything that stands for an item. */
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    /** asItem */
    Item m_5456_();
}
