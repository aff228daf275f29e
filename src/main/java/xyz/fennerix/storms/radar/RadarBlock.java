/*
 * The radar block. Placed by a player, it becomes a radar station of theirs (and of their House)
 * at tier 1; broken or replaced, the station goes. Using it opens the radar for whoever may read
 * it; the owner can upgrade it from the screen.
 */
package xyz.fennerix.storms.radar;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A House radar station. */
public final class RadarBlock extends Block {
    public RadarBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (level instanceof ServerLevel server && placer instanceof ServerPlayer p) {
            RadarData.get(server).add(pos, p.m_20148_(), p.m_36316_().getName(), RadarAccess.houseOf(p));
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (level instanceof ServerLevel server && !newState.m_60713_(this)) RadarData.get(server).remove(pos);
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer p) RadarAccess.openAt(p, pos, false);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
