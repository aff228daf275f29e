/*
 * Builds tagged payloads describing casts and turns and sends them to players within range of a
 * chosen point, then asks Effects to play the matching gesture on the acting player. Every visual
 * payload goes out through near, which filters the level's players by distance before handing each
 * match to Network.send. House data feeds the shared colour and scale fields, so casters of the
 * same house render alike. The config switch "effects" gates both payload builders at their very
 * first step, so nothing is sent and no gesture plays while it is off. Title cards and boss bars
 * are forwarded straight to Show.
 */
package xyz.fennerix.wending;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.wending.core.FormulaSpec;
import xyz.fennerix.wending.core.Grammar;

/** Wending emits shared Show payloads to nearby players. */
public final class Presentation {

    /** Sends a payload only to players near the affected position. */
    public static void near(ServerLevel level, Vec3 at, CompoundTag tag) {
        // Each player in the level is tested on its own, so a player far from the point gets
        // nothing even when the source is in the same level.
        for (ServerPlayer viewer : level.m_6907_()) {
            // The threshold is 64 * 64 = 4096, compared against m_20238_ of the point, so the
            // limit is squared rather than linear.
            if (viewer.m_20238_(at) < 64 * 64) Network.send(viewer, tag);
        }
    }

    static int colour(ServerPlayer player) {
        return Book.houseColour(player);
    }

    /**
     * Gives a per-house number from 0 to 6 that stays the same for any one house id.
     */
    static int scale(ServerPlayer player) {
        String house = AurenApi.houseId(player);
        // floorMod keeps the result in 0..6 even for a negative hash, so a hash of -3 gives 4
        // rather than -3. A player with no house also gets 0, the same as any house whose hash is
        // a multiple of 7.
        return house == null ? 0 : Math.floorMod(house.hashCode(), 7);
    }

    /**
     * A resolved cast, sent to players near the caster. At most sixteen targets are sent.
     */
    public static void cast(ServerPlayer player, FormulaSpec spec, List<LivingEntity> targets, Vec3 point) {
        // Checked before anything is built, so a disabled config costs nothing and skips the
        // gesture as well.
        if (!Config.on("effects")) return;
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "cast");
        t.m_128362_("caster", player.m_20148_());
        t.m_128359_("formula", spec.id());
        t.m_128359_("kind", spec.kind());
        t.m_128359_("verb", spec.verb().id());
        t.m_128359_("shape", spec.shape().id());
        t.m_128405_("range", Casting.range(spec));
        t.m_128405_("colour", colour(player));
        t.m_128405_("scale", scale(player));
        t.m_128359_("particle", spec.presentation().particle());
        t.m_128359_("sound", spec.presentation().sound());
        t.m_128379_("quiet", spec.modifiers().contains(Grammar.Modifier.QUIETER));
        t.m_128379_("strange", spec.strange());
        ListTag list = new ListTag();
        // Only the first sixteen entries in the list's order are sent. A longer list is cut short
        // silently, not rejected.
        for (LivingEntity target : targets.stream().limit(16).toList()) {
            // Middle of the target's bounding box, not its feet.
            CompoundTag v = new CompoundTag();
            v.m_128347_("x", target.m_20185_());
            v.m_128347_("y", target.m_20186_() + target.m_20206_() / 2);
            v.m_128347_("z", target.m_20189_());
            list.add(v);
        }
        t.m_128365_("targets", list);
        // The px, py and pz keys are written only when a point exists, so receivers must treat
        // their absence as "no point".
        if (point != null) {
            t.m_128347_("px", point.f_82479_);
            t.m_128347_("py", point.f_82480_);
            t.m_128347_("pz", point.f_82481_);
        }
        // Once awakened, casting without a brand in the main hand plays the clap
        // gesture instead of the formula's own animation.
        near(player.m_284548_(), player.m_20182_(), t);
        // The payload has already been sent above, so this choice changes only the caster's
        // gesture and never what onlookers receive.
        String anim = Wake.seen(Mana.state(player)) && !(player.m_21205_().m_41720_() instanceof BrandItem)
                ? "clap" : spec.presentation().animation();
        Effects.performance(player, anim);
    }

    /**
     * A turn shown to every onlooker for the default sixty ticks.
     */
    public static void turn(ServerPlayer player, BlockPos pos, int colour, int[] glyphs,
            boolean[] steady, String grade, boolean botch, boolean strange) {
        turn(player, pos, colour, glyphs, steady, grade, botch, strange, 60);
    }

    /**
     * Shown at {@code pos}, not at the drawer's position.
     */
    public static void turn(ServerPlayer player, BlockPos pos, int colour, int[] glyphs,
            boolean[] steady, String grade, boolean botch, boolean strange, int ticks) {
        // Same gate as cast: with effects off, neither the payload nor the "draw" gesture happens.
        if (!Config.on("effects")) return;
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "turn");
        // The block position is packed into a single long value rather than three separate
        // coordinates.
        t.m_128356_("pos", pos.m_121878_());
        t.m_128405_("colour", colour);
        t.m_128405_("scale", scale(player));
        t.m_128385_("glyphs", glyphs);
        // Booleans are stored as one byte each, 1 or 0. The array length follows steady, and
        // nothing here checks it against glyphs.
        byte[] bytes = new byte[steady.length];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (steady[i] ? 1 : 0);
        t.m_128382_("steady", bytes);
        t.m_128359_("grade", grade);
        t.m_128379_("botch", botch);
        t.m_128379_("strange", strange);
        // Duration is clamped to between 40 and 1200 ticks.
        t.m_128405_("ticks", Math.max(40, Math.min(1200, ticks)));
        near(player.m_284548_(), pos.m_252807_(), t);
        Effects.performance(player, "draw");
    }

    /**
     * Shows the localised title card keyed by {@code boss}.
     */
    public static void titleCard(ServerPlayer player, String boss) {
        // The boss name is appended to the fixed prefix, so "warden" becomes the key
        // "boss.auren_wending.warden".
        Show.titleCard(player, "boss.auren_wending." + boss, false);
    }

    /** A boss bar: its own id, its style, and its notch fractions. */
    public static void bossBar(ServerPlayer player, UUID bar, String style, float[] notches) {
        Show.bossBar(player, bar, style, notches);
    }

    private Presentation() {}
}
