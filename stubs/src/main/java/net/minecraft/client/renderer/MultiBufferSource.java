/* Stand-in for Minecraft's MultiBufferSource (1.20.1, SRG names): buffers by render type; the stand-in draws nothing. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);
}
