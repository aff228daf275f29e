/* Stand-in for Minecraft's UseOnContext (1.20.1, SRG names): an item used on a block face by a player. */
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final InteractionHand hand;
    private final BlockHitResult hit;
    private final Level level;
    private final Player player;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
        this.level = player.m_9236_();
        this.pos = hit.m_82425_();
    }

    /** getClickedFace */
    public Direction m_43719_() { return hit.m_82434_(); }

    /** getItemInHand */
    public ItemStack m_43722_() { return player.m_21120_(hand); }

    /** getPlayer */
    public Player m_43723_() { return player; }

    /** getHand */
    public InteractionHand m_43724_() { return hand; }

    /** getLevel */
    public Level m_43725_() { return level; }

    /** getClickedPos */
    public BlockPos m_8083_() { return pos; }

    private final BlockPos pos;

    /**
     * The real class has no such constructor. In this stub the hit is the block's centre on its
     * top face. Also unlike the real class, which keeps the stack it was given, the item in hand
     * is read from the player on each call.
     */
    public UseOnContext(Level level, Player player, InteractionHand hand, BlockPos pos) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.pos = pos;
        this.hit = new BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(pos), Direction.UP, pos, false);
    }
}
