/* Stand-in for Cold Sweat's hearth (its bottom half): a block whose block entity keeps the hearth's fuel. */
package com.momosoftworks.coldsweat.common.block;

import com.momosoftworks.coldsweat.common.blockentity.HearthBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class HearthBottomBlock extends Block implements EntityBlock {
    public HearthBottomBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** newBlockEntity */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new HearthBlockEntity(pos, state); }
}
