/* Stand-in for Forge's IClientItemExtensions: an item's client-side extras, such as its own renderer. */
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /** The item's own renderer (the default one when null). */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
