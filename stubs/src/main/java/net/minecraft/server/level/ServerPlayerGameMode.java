/* Stand-in for Minecraft's ServerPlayerGameMode (1.20.1, SRG names): a player breaking blocks on the server: the break event, the drops, the block gone. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    /** useItem: Forge's RightClickItem event first (its result when cancelled), then the item's use; the hand takes the resulting stack. */
    public net.minecraft.world.InteractionResult m_6261_(ServerPlayer who, net.minecraft.world.level.Level level, ItemStack stack,
            net.minecraft.world.InteractionHand hand) {
        net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem event =
                new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem(who, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        net.minecraft.world.InteractionResultHolder<ItemStack> used = stack.m_41720_().m_7203_(level, who, hand);
        if (used.m_19095_() != stack) who.m_21008_(hand, used.m_19095_());
        return used.m_19089_();
    }

    /** useItemOn: the block is used first; a held block item is then placed against the face, if the place event allows. */
    public net.minecraft.world.InteractionResult m_7179_(ServerPlayer who, net.minecraft.world.level.Level level, ItemStack stack,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        BlockState at = level.m_8055_(hit.m_82425_());
        net.minecraft.world.InteractionResult used = at.m_60734_().m_6227_(at, level, hit.m_82425_(), who, hand, hit);
        if (used != net.minecraft.world.InteractionResult.PASS || !(stack.m_41720_() instanceof net.minecraft.world.item.BlockItem item)) return used;
        BlockPos target = hit.m_82425_().m_121945_(hit.m_82434_());
        BlockState placed = item.m_40614_().m_49966_();
        BlockState before = level.m_8055_(target);
        level.m_7731_(target, placed, 3);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, target, placed, who))) {
            level.m_7731_(target, before, 3);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        item.m_40614_().m_6402_(level, target, placed, who, stack);
        if (!who.m_7500_()) stack.m_41774_(1);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** destroyBlock: false when the break event is cancelled or there is nothing to break. */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) return false;
        BlockEntity be = level.m_7702_(pos);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        if (!player.m_7500_()) {
            for (ItemStack drop : Block.m_49874_(state, level, pos, be, player, player.m_21205_())) Block.m_49840_(level, pos, drop);
        }
        return true;
    }

    /** getGameModeForPlayer */
    public net.minecraft.world.level.GameType m_9290_() { return player.gameMode(); }
}
