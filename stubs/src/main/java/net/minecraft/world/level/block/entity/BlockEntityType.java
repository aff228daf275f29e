/* Stand-in for Minecraft's BlockEntityType (1.20.1, SRG names): a kind of block entity. */
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
