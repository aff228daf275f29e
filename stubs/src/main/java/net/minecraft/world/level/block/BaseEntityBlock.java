/* Stand-in for Minecraft's BaseEntityBlock (1.20.1, SRG names): a block with a block entity. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
}
