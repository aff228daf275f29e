/* Stand-in for Minecraft's BlockEntityWithoutLevelRenderer (1.20.1, SRG names): an item's custom renderer; the stand-in draws nothing. */
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
