/* Stand-in for Minecraft's CandleCakeBlock (1.20.1, SRG names): a cake with a candle. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CandleCakeBlock extends Block {
    public CandleCakeBlock(BlockBehaviour.Properties properties) { super(properties); }
}
