/* Stand-in for Minecraft's BlockStateProperties (1.20.1, SRG names): the vanilla block state properties. */
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
