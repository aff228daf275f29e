/*
 * The wardrobe block, whose block entity is a WardrobeBlockEntity. Using it opens the wardrobe's
 * eighteen slots; using it while sneaking swaps the worn cloak and hood for the ones it holds
 * (WardrobeBlockEntity.change). Its contents spill when the block is replaced by another.
 */
package xyz.fennerix.auren.wede;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A wardrobe: storage for garments, and a quick change of cloak and hood. */
public final class WardrobeBlock extends Block implements EntityBlock {
    public WardrobeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new WardrobeBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer p && level.m_7702_(pos) instanceof WardrobeBlockEntity wardrobe) {
            // Sneaking changes clothes; a plain use opens the slots.
            if (p.m_6144_()) wardrobe.change(p);
            else p.m_5893_(wardrobe);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        if (!state.m_60713_(next.m_60734_()) && level.m_7702_(pos) instanceof WardrobeBlockEntity wardrobe) {
            Containers.m_19002_(level, pos, wardrobe);
        }
        super.m_6810_(state, level, pos, next, moving);
    }
}
