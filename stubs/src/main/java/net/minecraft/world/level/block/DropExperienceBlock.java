/* Stand-in for Minecraft's DropExperienceBlock (1.20.1): a block (an ore) that drops experience when mined. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DropExperienceBlock extends Block {
    public DropExperienceBlock(BlockBehaviour.Properties properties) { super(properties); }
}
