/* Stand-in for Minecraft's PoiType (1.20.1): a kind of point of interest, by the blocks that make one. */
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.world.level.block.Block;

public record PoiType(Set<Block> blocks) {
}
