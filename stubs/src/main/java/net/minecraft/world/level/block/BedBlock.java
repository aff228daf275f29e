/* Stand-in for Minecraft's BedBlock (1.20.1): a bed. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BedBlock extends Block {
    public BedBlock(BlockBehaviour.Properties properties) { super(properties); }
}
