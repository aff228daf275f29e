/* Stand-in for Minecraft's BlockEntityRendererProvider (1.20.1, SRG names): makes a block entity's renderer. */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    /** create */
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What a renderer is made with (nothing the stand-in draws with). */
    class Context {
    }
}
