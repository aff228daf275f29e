/* Stand-in for Create's TrackBlock: a rail block; HAS_BE marks a rail that keeps curves in a TrackBlockEntity. */
package com.simibubi.create.content.trains.track;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class TrackBlock extends Block implements EntityBlock {
    public static final BooleanProperty HAS_BE = BooleanProperty.m_61465_("turn");

    public TrackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(HAS_BE, false));
    }

    /** newBlockEntity: only a rail with curves keeps one. */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return state.m_61143_(HAS_BE) ? new TrackBlockEntity(pos, state) : null;
    }

    /** createBlockStateDefinition */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(HAS_BE);
    }
}
