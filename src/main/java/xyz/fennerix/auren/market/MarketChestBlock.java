/*
 * The market chest block. Using it on the server opens the web market's hand-over box through
 * Market.open, which collects pending orders and sells what is put in once the box is closed. The
 * client side only reports success.
 */
package xyz.fennerix.auren.market;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The market chest: the web market's counter in the world. */
public final class MarketChestBlock extends Block {
    public MarketChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer p) Market.open(p, pos);
        return InteractionResult.CONSUME;
    }
}
