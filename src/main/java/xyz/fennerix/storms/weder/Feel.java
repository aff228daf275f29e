/*
 * Adds weather to Cold Sweat's body temperature for each player. tick samples each player's
 * surroundings into a State that is kept per player in a weak map. It then updates a wetness value
 * that is stored in the player's persistent data, and works out wind chill scaled down by shelter.
 * Three additive attribute modifiers are written through set. besideFire is called from outside to
 * stamp fire times, which the next tick reads. indoors and describe only report what the last tick
 * left in the State.
 */
package xyz.fennerix.storms.weder;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.storms.Sky;

/**
 * Makes Cold Sweat feel the weather (Cold Sweat optional): a held torch warms, wind chills, and wet clothes insulate
 * worse. Cover and a nearby campfire decide how much of the wind gets through.
 */
public final class Feel {
    private Feel() {}

    // Cold Sweat attribute modifiers we own, with fixed UUIDs.
    private static final UUID FELT = UUID.fromString("7e0de700-0000-4000-8000-0000000008a1");
    /**
     * set finds a modifier again by these ids, so each tick replaces the previous modifier instead
     * of stacking a new one.
     */
    private static final UUID WET_RES = UUID.fromString("7e0de700-0000-4000-8000-0000000008a2");
    private static final UUID WET_DAMP = UUID.fromString("7e0de700-0000-4000-8000-0000000008a3");
    /**
     * This is the key under which wetness (0 to 1) is kept in the player's persistent data, so the
     * value outlives the in-memory State.
     */
    private static final String WET = "weder_wet";
    /** Degrees Celsius per Minecraft temperature unit. */
    private static final double C_PER_MC = 25.0;

    /** What this player's warmth actually depends on this second, in plain numbers. */
    public static final class State {
        public boolean roofed;
        public boolean indoors;
        public boolean heldFlame;
        public boolean raining;
        public boolean inWater;
        /**
         * Counts the horizontal directions (0 to 4) that have a solid block within WALL_REACH. It
         * is forced to 0 when not roofed, because walls() is skipped then.
         */
        public int walls;
        /** Game time the player was last beside a campfire. */
        public long fireTick = -1;
        /** ...and beside a hearth. */
        public long hearthTick = -1;
        /**
         * Wetness, clamped to 0 to 1. It is 0 whenever the wet feature is off.
         */
        public double wet;
        /** Sampled wind here, km/h. */
        public double windKmh;
        /** Cold the wind takes away right now, °C. */
        public double chillC;

        /**
         * The value -1 means never marked. With fireTick 1000 this is true up to now 1060 and
         * false at 1061.
         */
        public boolean besideFire(long now) {
            return fireTick >= 0 && now - fireTick <= 60; // 3 seconds
        }

        public boolean besideHearth(long now) {
            return hearthTick >= 0 && now - hearthTick <= 60;
        }

        /**
         * Cover needs a roof and at least three of the four sides walled.
         */
        public boolean underCover() {
            return roofed && walls >= 3;
        }
    }

    /**
     * Weak keys let a player's entry disappear once the player object is no longer referenced.
     */
    private static final Map<Player, State> states = new WeakHashMap<>();

    public static State of(Player player) {
        // A new State starts with both fire ticks at -1, so neither fire window is open.
        return states.computeIfAbsent(player, k -> new State());
    }

    /** Records that a player is beside a campfire, and whether it is a hearth. */
    static void besideFire(Player player, boolean hearth) {
        State s = of(player);
        long now = player.m_9236_().m_46467_();
        s.fireTick = now;
        // A hearth also refreshes fireTick, so it counts as a campfire too. That is why the drying
        // order in tick checks hearth first.
        if (hearth) s.hearthTick = now;
    }

    /** Whether this player is under cover beside a fire, by Weder's own test. */
    public static boolean indoors(Player player) {
        // This is the value from the last tick. It stays false until tick has handled this player.
        return of(player).indoors;
    }

    static void tick(ServerLevel level, long now) {
        boolean doWarmth = WederConfig.WARMTH.get();
        boolean doWet = WederConfig.WET.get();
        boolean doChill = WederConfig.WIND_CHILL.get();
        // With all three switches off, no player is sampled and no modifier is touched.
        if (!doWarmth && !doWet && !doChill) return;
        long t = Budget.start();
        for (ServerPlayer player : level.m_6907_()) {
            // Players for whom m_5833_ holds are skipped and keep their previous State.
            if (player.m_5833_()) continue;
            State s = of(player);
            BlockPos head = BlockPos.m_274561_(player.m_20185_(), player.m_20188_(), player.m_20189_());

            // Indoors: a block overhead, walls near, and warmth nearby.
            s.roofed = !level.m_45527_(head);
            s.walls = s.roofed ? walls(level, head) : 0;
            // Being indoors needs cover plus a fire stamp from besideFire within the last 60
            // ticks.
            s.indoors = s.underCover() && s.besideFire(now);
            s.heldFlame = player.m_21205_().m_150930_(Items.f_42000_) || player.m_21206_().m_150930_(Items.f_42000_);
            s.inWater = player.m_20069_();
            // Rain is only sampled when nothing is overhead.
            s.raining = !s.roofed && Sky.rainingAt(level, player.m_20185_(), player.m_20189_(), head);
            s.windKmh = Sky.windKmh(level, player.m_20185_(), player.m_20189_());

            if (doWet) {
                double wet = player.getPersistentData().m_128459_(WET);
                // The branches are exclusive and checked in priority order: soaking beats drying,
                // and a hearth dries at its own rate before the campfire rate applies. For
                // example, wet 0.95 plus a rain soak of 0.1 gives 1.05, which clamps to 1.
                if (s.inWater) {
                    wet += WederConfig.WATER_SOAK.get();
                } else if (s.raining) {
                    wet += WederConfig.RAIN_SOAK.get();
                } else if (s.besideHearth(now)) {
                    wet -= WederConfig.DRY_HEARTH.get();
                } else if (s.besideFire(now)) {
                    wet -= WederConfig.DRY_CAMPFIRE.get();
                }
                wet = Math.max(0, Math.min(1, wet));
                player.getPersistentData().m_128347_(WET, wet);
                s.wet = wet;
            } else {
                // Zero wetness makes both wet modifiers 0, which set turns into removal.
                s.wet = 0;
            }

            // Wind chill: degrees of cold taken away by the wind, reduced by shelter.
            double shelter = s.indoors ? 0 : (s.underCover() ? WederConfig.CHILL_UNDER_COVER.get() : (s.roofed ? 0.6 : 1));
            // For example, 40 km/h with CHILL_PER_10_KMH at 1.5 gives 6 °C. This is capped at
            // CHILL_MAX_C, then times 0.6 under a bare roof gives 3.6.
            s.chillC = doChill ? Math.min(WederConfig.CHILL_MAX_C.get(), s.windKmh / 10.0 * WederConfig.CHILL_PER_10_KMH.get()) * shelter : 0;

            // Feel the flame in your hand and the cold on your skin.
            double c = 0;
            // A torch gives no warmth while the player is in water.
            if (doWarmth && s.heldFlame && !s.inWater) c += WederConfig.HELD_TORCH_C.get();
            c -= s.chillC;
            set(player, "cold_sweat", "world_temperature", FELT, "weder: flame and wind", Math.round((c / C_PER_MC) * 1000) / 1000.0);

            // Wet clothes: worse cold resistance and dampening.
            set(player, "cold_sweat", "cold_resistance", WET_RES, "weder: wet clothes", -round2(s.wet * WederConfig.WET_RESISTANCE.get()));
            set(player, "cold_sweat", "cold_dampening", WET_DAMP, "weder: wet clothes", -round2(s.wet * WederConfig.WET_DAMPENING.get()));
        }
        Budget.stop("feel", t);
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0; // rounding keeps attribute edits rare
    }

    /**
     * In each horizontal direction the scan walks outward from 1 to reach. It counts that
     * direction once, at the first block passing the m_60804_ test. A reach of 0 or less yields 0.
     */
    private static int walls(Level level, BlockPos head) {
        int reach = WederConfig.WALL_REACH.get();
        int walls = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= reach; i++) {
                BlockPos p = head.m_5484_(d, i);
                if (level.m_8055_(p).m_60804_(level, p)) {
                    walls++;
                    break;
                }
            }
        }
        return walls;
    }

    /** Sets or corrects one additive modifier; no-op if the attribute does not exist on this install. */
    static void set(ServerPlayer player, String ns, String path, UUID id, String name, double amount) {
        // The attribute is looked up by key, so an install without Cold Sweat gets null here and
        // nothing happens.
        Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(ns, path));
        if (attr == null) return;
        AttributeInstance inst = player.m_21051_(attr);
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(id);
        // An exact match returns early, which avoids a remove-and-add on every tick.
        if (cur != null && cur.m_22218_() == amount) return;
        if (cur != null) inst.m_22120_(id);
        // A zero amount leaves the attribute with no modifier of this id.
        if (amount != 0) inst.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    public static String describe(ServerPlayer player) {
        State s = of(player);
        long now = player.m_9236_().m_46467_();
        // The time is read only to judge the fire windows; all other figures are whatever the last
        // tick stored. Cold Sweat's world temperature is appended only when that mod is loaded.
        return String.format(
            "%s: %s, %d wall(s), %s; fire %s; wet %.2f%s; wind %.0f km/h, chill %.1f C%s",
            player.m_36316_().getName(),
            s.roofed ? "roofed" : "open sky",
            s.walls,
            s.indoors ? "INDOORS" : (s.underCover() ? "under cover" : "outdoors"),
            s.besideHearth(now) ? "hearth" : (s.besideFire(now) ? "campfire" : "none"),
            s.wet,
            s.raining ? " (in rain)" : (s.inWater ? " (in water)" : ""),
            s.windKmh,
            s.chillC,
            s.heldFlame ? "; holds a torch" : "")
            + (ModList.get().isLoaded("cold_sweat") ? String.format("; world %.2f C", Warmth.worldC(player)) : "");
    }
}
