/*
 * On the server, using the rod takes a reading from Lines.nearest and answers with a status
 * message and glitter from Aedre.glitter. Every server-side use first puts the rod on a 30-tick
 * cooldown, whatever the reading turns out to be. Outside the overworld, or more than 2000 blocks
 * from a line, it reports stillness. Within 8 blocks it dips and traces the line on both sides;
 * otherwise it lays a short trail toward the line and names a wind and a strength.
 */
package xyz.fennerix.auren.aedre;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The forked rod. In the overworld it points toward the nearest line within
 * 2000 blocks, by one of eight winds, and tells how strongly it pulls; on
 * the line itself it dips and shows the line.
 */
public final class DowsingRodItem extends Item {

    public DowsingRodItem(Properties properties) {
        super(properties);
    }

    /** The eight ways a rod can point, named for the wind in them. */
    private static final String[] WINDS = {
            "south", "south-west", "west", "north-west", "north",
            "north-east", "east", "south-east"};

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player user, InteractionHand hand) {
        ItemStack stack = user.m_21120_(hand);
        // Off the server the stack is returned with no reading and no cooldown.
        if (!(user instanceof ServerPlayer player) || !(level instanceof ServerLevel server)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        // A reading is not endlessly given.
        player.m_36335_().m_41524_(this, 30);
        // Only the overworld is dowsed; anywhere else near stays null, so the rod reports
        // stillness.
        Lines.Near near = level.m_46472_() == Level.f_46428_
                ? Lines.nearest(player.m_20185_(), player.m_20189_()) : null;
        if (near == null || near.distance() > 2000) {
            player.m_5661_(Component.m_237115_("item.auren.dowsing_rod.still"), true);
            return InteractionResultHolder.m_19096_(stack);
        }
        double px = player.m_20185_(), pz = player.m_20189_();
        double lift = player.m_20186_() + 1;
        if (near.distance() <= 8) {
            // Atop it: glitter along the line on both sides.
            for (int i = -16; i <= 16; i += 2) {
                Aedre.glitter(server, player,
                        near.x() + near.alongX() * i, lift,
                        near.z() + near.alongZ() * i, 2);
            }
            player.m_5661_(Component.m_237115_("item.auren.dowsing_rod.dips"), true);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.6f, 0.7f);
            return InteractionResultHolder.m_19096_(stack);
        }
        // At a distance: a trail of glints leading toward the line.
        double dx = near.x() - px, dz = near.z() - pz;
        // Dividing dx and dz by d gives a unit direction, so the glints fall 2, 4, … 12 blocks
        // from the player.
        double d = Math.hypot(dx, dz);
        for (int i = 2; i <= 12; i += 2) {
            Aedre.glitter(server, player, px + dx / d * i, lift, pz + dz / d * i, 1);
        }
        // atan2(-dx, dz) gives the bearing from south, turning toward west for positive angles;
        // dividing by 45, rounding and wrapping into 0..7 picks the nearest wind. For a line due
        // east (dx 100, dz 0), that is -90 degrees, then -2, wrapped to 6, which is east.
        int dir = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(-dx, dz)) / 45), 8);
        // Within the line's reach it pulls hard, up to 600 blocks steadily, and beyond that
        // faintly; when reach is over 600, the steady band never applies.
        String how = near.distance() <= near.line().reach ? "hard"
                : near.distance() <= 600 ? "steadily" : "faintly";
        player.m_5661_(Component.m_237110_("item.auren.dowsing_rod.pulls." + how,
                Component.m_237115_("item.auren.dowsing_rod.wind." + WINDS[dir])), true);
        return InteractionResultHolder.m_19096_(stack);
    }
}
