/* Stand-in for Minecraft's CandleBlock (1.20.1, SRG names): candles, lit or not. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CandleBlock extends Block {
    public CandleBlock(BlockBehaviour.Properties properties) { super(properties); }
}
