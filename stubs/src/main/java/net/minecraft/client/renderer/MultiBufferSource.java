/* Stand-in for Minecraft's MultiBufferSource (1.20.1, SRG names): buffers by render type; the stand-in draws nothing. */
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
