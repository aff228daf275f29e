/* Stand-in for Minecraft's LanternBlock (1.20.1): a lantern; the mods test for it by type. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LanternBlock extends Block {
    public LanternBlock(BlockBehaviour.Properties properties) { super(properties); }
}
