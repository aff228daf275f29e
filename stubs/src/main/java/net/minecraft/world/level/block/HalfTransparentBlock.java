/* Stand-in for Minecraft's HalfTransparentBlock (1.20.1): a see-through block such as glass or ice. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class HalfTransparentBlock extends Block {
    public HalfTransparentBlock(BlockBehaviour.Properties properties) { super(properties); }
}
