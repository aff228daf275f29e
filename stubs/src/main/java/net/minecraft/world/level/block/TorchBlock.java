/* Stand-in for Minecraft's TorchBlock (1.20.1, SRG names): a torch standing on a block, with its flame particle. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class TorchBlock extends Block {
    protected final ParticleOptions f_57488_;

    public TorchBlock(BlockBehaviour.Properties properties, ParticleOptions flame) {
        super(properties);
        this.f_57488_ = flame;
    }

    /** animateTick: the client's flame and smoke (nothing is drawn here). */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}
}
