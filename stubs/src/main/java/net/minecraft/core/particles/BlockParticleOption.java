/* Stand-in for Minecraft's BlockParticleOption (1.20.1, SRG names): block particles of one block state. */
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
}
