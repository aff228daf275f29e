/* Stand-in for Minecraft's CraftingContainer (1.20.1, SRG names): the slots of a crafting grid. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public interface CraftingContainer extends Container {
    /** getHeight */
    int m_39346_();

    /** getWidth */
    int m_39347_();
}
