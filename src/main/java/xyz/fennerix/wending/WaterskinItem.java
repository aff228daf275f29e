/*
 * A single-stack item that stores its water level as an integer "fill" in its own tag, clamped to
 * CAPACITY on every read. Using it while aiming at a water source block adds up to four units on
 * the server, and a full draw of four can dry up a source that is outside oceans and rivers. Other
 * code empties it through drain, and the durability-style bar and the tooltip both read the same
 * clamped fill.
 */
package xyz.fennerix.wending;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

// Waterskin: holds up to eight units of water. Using it on water fills up to four at a time.
public final class WaterskinItem extends Item {
    public static final int CAPACITY = 8;

    public WaterskinItem() {
        // Stack size one, so each skin keeps its own fill tag.
        super(new Properties().m_41487_(1));
    }

    public static int fill(ItemStack s) {
        // A missing tag reads as zero. The clamp keeps an out-of-range stored value from going
        // past CAPACITY.
        return Math.min(CAPACITY, s.m_41784_().m_128451_("fill"));
    }

    public static void drain(ItemStack s, int units) {
        // Draining more than the skin holds leaves it at zero rather than negative. For example,
        // fill 3 minus 5 stores 0.
        s.m_41784_().m_128405_("fill", Math.max(0, fill(s) - units));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The ray stops only at source fluid blocks, so flowing water never counts as a hit.
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.m_6662_() != HitResult.Type.BLOCK
                || !level.m_6425_(hit.m_82425_()).m_205070_(FluidTags.f_13131_)) {
            // A miss or a non-water target passes, which leaves other use handling free to act.
            return InteractionResultHolder.m_19098_(stack);
        }
        // Only the server changes the fill; the client just reports the use as sided success
        // below.
        if (!level.f_46443_ && fill(stack) < CAPACITY) {
            // Example: at fill 6 the draw is min(4, 2) = 2, which is below four, so the source
            // block stays.
            int take = Math.min(4, CAPACITY - fill(stack));
            stack.m_41784_().m_128405_("fill", fill(stack) + take);
            // A source block outside oceans and rivers dries up when a full four units are taken.
            if (level.m_6425_(hit.m_82425_()).m_76170_() && take == 4
                    && !level.m_204166_(hit.m_82425_()).m_203656_(BiomeTags.f_207603_)
                    && !level.m_204166_(hit.m_82425_()).m_203656_(BiomeTags.f_207605_)) {
                level.m_46597_(hit.m_82425_(), Blocks.f_50016_.m_49966_());
            }
            // A null player argument means the user hears the sound as well as those nearby.
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11770_, SoundSource.PLAYERS, 0.8f, 0.9f);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237110_("auren_wending.waterskin.fill", fill(stack), CAPACITY).m_130940_(ChatFormatting.AQUA));
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar is always shown, even when the skin is empty.
        return true;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales the fill onto 0..13. Fill 3 gives 13·3/8 = 4.875, which rounds to 5; fill 8 gives
        // 13.
        return Math.round(13f * fill(stack) / CAPACITY);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0x4A8FC8;
    }
}
