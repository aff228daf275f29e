/*
 * A plain block whose use, when the "brands" feature is on, records a Mana snapshot tagged "bench"
 * for the player's character; with the feature off it returns PASS and does nothing.
 */
package xyz.fennerix.wending;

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

/**
 * The work-bench — a plain block; using it takes a "bench" snapshot for a character when brands are enabled.
 */
public final class BenchBlock extends Block {
    public BenchBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F));
    }

    @Override
    public InteractionResult m_6227_(BlockState s, Level l, BlockPos pos, Player p, InteractionHand hand,
                                     BlockHitResult hit) {
        // The Config check comes before any side or player check, so with brands on the result
        // below is returned even when no snapshot is taken, e.g. for a player with no character
        // id.
        if (!Config.on("brands")) return InteractionResult.PASS;
        if (p instanceof ServerPlayer sp && Mana.id(sp) != null)
            Mana.snapshot(sp, "bench");
        return InteractionResult.m_19078_(l.f_46443_);
    }
}
