/* Stand-in for Minecraft's CropBlock (1.20.1, SRG names): a crop that grows. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CropBlock extends Block {
    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }
}
