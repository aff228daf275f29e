/*
 * A block that keeps a grave record per position in the shared YrfeData.graves map, with the item
 * that carries the record. marker builds a stack whose TAG compound holds name, house, line and
 * day. Putting that stack down copies the compound into the map under the block's position. Using
 * the block reads the record back into chat. Replacing the block with a different one takes the
 * record out and drops a freshly built marker, so the data survives being broken and placed again.
 */
package xyz.fennerix.auren.yrfe;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.wede.WedeRegistry;

/**
 * A grave marker: using the stone tells whose grave it is, their house and
 * their line.
 */
public final class GraveMarkerBlock extends Block {
    /**
     * The key under TAG is both where marker stacks keep the grave compound and what placement
     * checks for.
     */
    public static final String TAG = "auren_grave";

    public GraveMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Markers built without a deadId leave that key out entirely.
     */
    public static ItemStack marker(String name, String house, String line, long day) {
        return marker(name, house, line, day, "");
    }

    /**
     * The stack is named from the translation key with the dead person's name.
     */
    public static ItemStack marker(String name, String house, String line, long day, String deadId) {
        ItemStack stack = new ItemStack(WedeRegistry.GRAVE_MARKER_ITEM.get());
        CompoundTag g = new CompoundTag();
        // deadId is added only when non-empty, so this matches what the four-argument overload
        // builds.
        if (!deadId.isEmpty()) g.m_128359_("deadId", deadId);
        g.m_128359_("name", name);
        g.m_128359_("house", house);
        g.m_128359_("line", line);
        g.m_128356_("day", day);
        stack.m_41784_().m_128365_(TAG, g);
        stack.m_41714_(Component.m_237110_("block.auren.grave_marker.of", name)
                .m_130938_(s -> s.m_131155_(false)));
        return stack;
    }

    /**
     * Only server-side placements of stacks carrying the TAG compound create a record. Any other
     * stack leaves the position without one, and using it then passes.
     */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // 10 is the compound tag type
        if (level instanceof ServerLevel server && stack.m_41782_()
                && stack.m_41783_().m_128425_(TAG, 10)) {
            YrfeData data = YrfeData.get(server.m_7654_());
            data.graves.put(pos.m_7949_(), stack.m_41783_().m_128469_(TAG).m_6426_());
            // m_77762_ follows every change to graves, here and on removal.
            data.m_77762_();
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                 Player player, InteractionHand hand, BlockHitResult hit) {
        // The client side answers SUCCESS without reading any data; only the server knows the
        // records.
        if (level instanceof ServerLevel server) {
            CompoundTag g = YrfeData.get(server.m_7654_()).graves.get(pos);
            // A marker with no stored record lets the use pass on to other handling.
            if (g == null) return InteractionResult.PASS;
            player.m_213846_(Component.m_237110_("block.auren.grave_marker.here",
                            g.m_128461_("name"), g.m_128461_("house"))
                    .m_130940_(ChatFormatting.GRAY));
            // The line is printed only when non-empty, indented two spaces under the name and
            // house.
            if (!g.m_128461_("line").isEmpty()) {
                player.m_213846_(Component.m_237113_("  " + g.m_128461_("line"))
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Taking the record out of the map makes the drop happen once per grave; a second call for
        // the same position finds null and drops nothing.
        if (level instanceof ServerLevel server && !state.m_60713_(next.m_60734_())) {
            YrfeData data = YrfeData.get(server.m_7654_());
            CompoundTag g = data.graves.remove(pos);
            if (g != null) {
                data.m_77762_();
                // drop the marker carrying the grave's own data
                Block.m_49840_(level, pos, marker(g.m_128461_("name"), g.m_128461_("house"),
                        g.m_128461_("line"), g.m_128454_("day"), g.m_128461_("deadId")));
            }
        }
        // The parent removal runs after the grave record is handled.
        super.m_6810_(state, level, pos, next, moving);
    }
}
