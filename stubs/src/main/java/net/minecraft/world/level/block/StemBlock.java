/* Stand-in for Minecraft's StemBlock (1.20.1, SRG names): a melon or pumpkin stem. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StemBlock extends Block {
    public StemBlock(BlockBehaviour.Properties properties) { super(properties); }
}
