/* Stand-in for Minecraft's RenderType (1.20.1, SRG names): a way of drawing. */
package net.minecraft.client.renderer;

public class RenderType {
}
