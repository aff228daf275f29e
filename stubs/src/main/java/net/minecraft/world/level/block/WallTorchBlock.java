/* Stand-in for Minecraft's WallTorchBlock (1.20.1, SRG names): a torch on a wall, facing away from it. */
package net.minecraft.world.level.block;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class WallTorchBlock extends TorchBlock {
    /** FACING */
    public static final DirectionProperty f_58119_ = BlockStateProperties.f_61374_;

    /**
     * Registers no default state, unlike Minecraft's, whose default faces north.
     */
    public WallTorchBlock(BlockBehaviour.Properties properties, ParticleOptions flame) { super(properties, flame); }

    /** createBlockStateDefinition */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_58119_); }
}
