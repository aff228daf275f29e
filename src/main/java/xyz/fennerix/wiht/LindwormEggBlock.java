/*
 * A lindworm egg block with a shape smaller than a full block that, when a player breaks it on the
 * server, spawns a lindworm at its position targeting that player.
 */
package xyz.fennerix.wiht;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import xyz.fennerix.wiht.entity.Lindworm;

/** A lindworm egg. Breaking it wakes the lindworm it holds, which turns on the breaker;
 *  creative players with operator permission may break it safely. */
public final class LindwormEggBlock extends Block {

    /**
     * Inset 3 on each horizontal side and 14 high, in the same units the shape call takes.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 14, 13);

    public LindwormEggBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // The usual breaking behaviour runs first, then the spawn.
        super.m_5707_(level, pos, state, player);
        // Spawning only happens on the server.
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        // The exemption needs both checks on the player; either one alone still wakes the worm.
        if (!WihtConfig.on("lindworm") || (player.m_7500_() && player.m_20310_(2))) {
            return;
        }
        Lindworm worm = Spawner.put(sl, AurenWiht.LINDWORM.get(), pos);
        // If Spawner.put returns null, nothing is targeted and no roar or message is sent.
        if (worm != null) {
            worm.m_6710_(player);
            worm.m_5496_(AurenWiht.sound("lindworm.roar"), 4.0f, 0.9f);
            player.m_213846_(Component.m_237115_("auren_wiht.lindworm.woken")
                    .m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD));
        }
    }
}
