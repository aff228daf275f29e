/* Stand-in for Minecraft's CandleCakeBlock (1.20.1, SRG names): a cake with a candle, lit or not. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class CandleCakeBlock extends Block {
    public CandleCakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(CandleBlock.f_152791_, false));
    }

    /** createBlockStateDefinition */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(CandleBlock.f_152791_); }
}
