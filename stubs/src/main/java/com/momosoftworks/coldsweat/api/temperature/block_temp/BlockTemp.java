/* Stand-in for Cold Sweat's BlockTemp: a heat source's blocks, range and limits; mods give the temperature. */
package com.momosoftworks.coldsweat.api.temperature.block_temp;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockTemp {
    public final Set<Block> blocks;
    public final boolean fade;
    public final double maxEffect;
    public final double maxTemperature;
    public final double minEffect;
    public final double minTemperature;
    public final double range;

    public BlockTemp(double minEffect, double maxEffect, double minTemperature, double maxTemperature,
                     double range, boolean fade, Block... blocks) {
        this.blocks = Set.of(blocks);
        this.fade = fade;
        this.maxEffect = maxEffect;
        this.maxTemperature = maxTemperature;
        this.minEffect = minEffect;
        this.minTemperature = minTemperature;
        this.range = range;
    }

    public abstract double getTemperature(Level level, LivingEntity entity, BlockState state, BlockPos pos, double distance);

    public boolean hasBlock(Block block) {
        return blocks.contains(block);
    }
}
