/* Stand-in for Minecraft's SnowLayerBlock (1.20.1, SRG names): one to eight layers of snow. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SnowLayerBlock extends Block {
    /** LAYERS */
    public static final IntegerProperty f_56581_ = BlockStateProperties.f_61417_;

    /**
     * Sets no default state, unlike Minecraft's, whose default is one layer.
     */
    public SnowLayerBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** createBlockStateDefinition */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_56581_); }
}
