/* Stand-in for Minecraft's BlockEntity (1.20.1, SRG names): the data a block keeps in the world. */
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
