/* Stand-in for Minecraft's DoorBlock (1.20.1, SRG names): a door. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DoorBlock extends Block {
    public DoorBlock(BlockBehaviour.Properties properties) { super(properties); }
}
