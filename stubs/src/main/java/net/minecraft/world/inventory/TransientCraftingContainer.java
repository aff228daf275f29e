/* Stand-in for Minecraft's TransientCraftingContainer (1.20.1, SRG names): a crafting grid's slots, kept only while its menu is open. */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    private final int height, width;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.width = width;
        this.height = height;
    }

    /** getHeight */
    @Override
    public int m_39346_() { return height; }

    /** getWidth */
    @Override
    public int m_39347_() { return width; }
}
