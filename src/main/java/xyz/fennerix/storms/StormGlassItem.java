/*
 * Implements the storm glass item. The UseOnContext method stores a radar station's position and
 * owner name in the stack's tag. The Level/Player/hand method reads that tag back to open the
 * station's radar, or otherwise falls back to the admin view or a message. The tooltip method
 * shows the stored owner. The tag keys Radar and RadarOwner are the only state shared between the
 * three, and only the server-side branches change anything.
 */
package xyz.fennerix.storms;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import xyz.fennerix.storms.radar.RadarAccess;
import xyz.fennerix.storms.radar.RadarData;

/** Storm glass: right-click a radar station you may read to tune the glass to it; using a tuned glass
 * opens that station's radar. An untuned glass opens the admin map for operators, nothing for others. */
public final class StormGlassItem extends Item {
    StormGlassItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        // Anything other than the AurenStorms.RADAR block returns PASS, leaving the click to other
        // handling.
        if (!level.m_8055_(pos).m_60713_(AurenStorms.RADAR.get())) return InteractionResult.PASS;
        // On the client there is no ServerPlayer, so SUCCESS is returned without touching the tag;
        // tuning happens only on the server.
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        // The station is looked up by the clicked position; null means no station is registered
        // there.
        var station = RadarData.get(player.m_284548_()).at(pos);
        if (station == null || !RadarAccess.mayRead(player, station)) {
            // An unregistered or foreign station cannot be tuned.
            player.m_5661_(Component.m_237110_("auren_storms.radar.not_yours",
                    station == null ? "?" : station.ownerName), true);
            return InteractionResult.CONSUME;
        }
        // Writes into the stack's own tag and replaces any earlier tuning. The position is stored
        // as a single long.
        CompoundTag tag = context.m_43722_().m_41784_();
        tag.m_128356_("Radar", pos.m_121878_());
        tag.m_128359_("RadarOwner", station.ownerName);
        player.m_5661_(
                Component.m_237110_("auren_storms.glass.tuned", station.ownerName), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer reader) {
            // A tag with a Radar entry counts as tuned, and the stored long is turned back into a
            // BlockPos for RadarAccess.openAt.
            if (stack.m_41782_() && stack.m_41783_().m_128441_("Radar")) {
                RadarAccess.openAt(reader, BlockPos.m_122022_(stack.m_41783_().m_128454_("Radar")), true);
            } else if (reader.m_20310_(2)) {
                RadarAccess.openAdmin(reader);
            } else {
                reader.m_5661_(
                        Component.m_237115_("auren_storms.glass.untuned"), true);
            }
        }
        // Reached by every player and on both sides, after the server-only branches above.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Uses the same Radar test as the use handler, so a tuned glass shows the owner name that
        // was saved at tuning time.
        lines.add((stack.m_41782_() && stack.m_41783_().m_128441_("Radar")
                ? Component.m_237110_("auren_storms.glass.tooltip.tuned",
                        stack.m_41783_().m_128461_("RadarOwner"))
                : Component.m_237115_("auren_storms.glass.tooltip.untuned"))
                .m_130940_(ChatFormatting.GRAY));
    }
}
