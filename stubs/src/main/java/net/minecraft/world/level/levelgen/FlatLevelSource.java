/* Stand-in for Minecraft's FlatLevelSource (1.20.1): a generator of flat layers from the bottom up, air above them. */
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;
    private final int minY;

    /** layers: one state per block of height, from minY up. */
    public FlatLevelSource(int minY, List<BlockState> layers) {
        this.minY = minY;
        this.layers = layers;
    }

    @Override
    public BlockState baseState(int y) {
        int i = y - minY;
        return i >= 0 && i < layers.size() ? layers.get(i) : Blocks.f_50016_.m_49966_();
    }
}
