/*
 * Two torch block classes, one standing and one wall-mounted, built with the particle type
 * ParticleTypes.f_123762_. Each overrides m_214162_ with an empty body, so that method does
 * nothing for either block.
 */
package xyz.fennerix.storms.weder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A burnt-out torch, standing or on a wall: it places like a torch but shows
 * neither flame nor smoke.
 */
public final class SpentTorch {
    private SpentTorch() { }

    /** Standing. */
    public static final class Standing extends TorchBlock {
        public Standing(final BlockBehaviour.Properties properties) {
            // The superclass constructor requires a particle type, so one is passed even though
            // the override below does nothing.
            super(properties, ParticleTypes.f_123762_);
        }

        @Override
        public void m_214162_(final BlockState state, final Level level,
            final BlockPos pos, final RandomSource random) {
            // No particles.
        }
    }

    /** On a wall. */
    public static final class Wall extends WallTorchBlock {
        public Wall(final BlockBehaviour.Properties properties) {
            // Same as the standing class: the type is required by the constructor, and the
            // override leaves m_214162_ empty.
            super(properties, ParticleTypes.f_123762_);
        }

        @Override
        public void m_214162_(final BlockState state, final Level level,
            final BlockPos pos, final RandomSource random) {
            // No particles.
        }
    }
}
