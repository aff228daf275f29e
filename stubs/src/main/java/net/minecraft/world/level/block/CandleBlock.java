/* Stand-in for Minecraft's CandleBlock (1.20.1, SRG names): candles, lit or not. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Its states lack Minecraft's waterlogged property; only candles and lit are defined here.
 */
public class CandleBlock extends Block {
    /** CANDLES: how many candles stand in the block. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty f_152790_ =
            net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("candles", 1, 4);
    /** LIT (AbstractCandleBlock's) */
    public static final BooleanProperty f_152791_ = BlockStateProperties.f_61443_;

    public CandleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_152791_, false).m_61124_(f_152790_, 1));
    }

    /** createBlockStateDefinition */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_152790_, f_152791_); }
}
