/*
 * Flat ring block whose block entity holds the inventory and the running transmutation. Using it
 * with the "rings" option on opens the entity's screen on the server, but only for players with a
 * character. Scheduled ticks call advance on the entity to move its work forward. When the block
 * is replaced by a different block, the work is cancelled and the contents are dropped in the
 * world.
 */
package xyz.fennerix.wending;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

/**
 * A flat transmutation ring. Right-click opens its inventory; scheduled ticks advance its work.
 */
public final class RingBlock extends BaseEntityBlock {
    public RingBlock() { super(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_().m_60910_()); }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new RingEntity(pos, state); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape spans the full block footprint and only half a unit of its sixteen in height.
        return Block.m_49796_(0, 0, 0, 16, 0.5, 16);
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hit) {
        // With rings disabled, the click passes on to other handlers instead of being consumed.
        if (!Config.on("rings")) return InteractionResult.PASS;
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof RingEntity ring) {
            // Only players with a character may open the ring.
            if (Mana.id(serverPlayer) != null) NetworkHooks.openScreen(serverPlayer, ring, pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Does nothing if the entity has already gone, so a stray scheduled tick is harmless.
        if (level.m_7702_(pos) instanceof RingEntity ring) ring.advance();
    }

    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A change to another state of the same block keeps the inventory. Only a change to a
        // different block cancels and drops it.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof RingEntity ring) {
            ring.cancel();
            // Runs before the super call, while the block entity can still be found at the
            // position.
            Containers.m_19002_(level, pos, ring.inventory);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
