/* Stand-in for Minecraft's MultiBufferSource (1.20.1, SRG names): vertex buffers by render type; the stand-in's take nothing. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** The buffers the level is drawn with. */
    class BufferSource implements MultiBufferSource {
        private final VertexConsumer nothing = new VertexConsumer() {};

        /** endBatch */
        public void m_109911_() {}

        /** endBatch(type) */
        public void m_109912_(RenderType type) {}

        @Override
        public VertexConsumer m_6299_(RenderType type) { return nothing; }
    }
}
