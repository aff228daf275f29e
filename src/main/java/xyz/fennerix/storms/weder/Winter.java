/*
 * Applies winter to every player in a level each tick by setting a world temperature offset
 * through Feel. That offset comes from the calendar sub-season via depthC. stormWeight and
 * blizzardAt return a storm weight and a fog density, and describe combines all of them into one
 * line of text. wasOn is the only state kept between ticks, and it lets tick run once more after
 * winter is switched off.
 */
package xyz.fennerix.storms.weder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.storms.Sky;

/**
 * Winter: a seasonal cold offset on Cold Sweat's world temperature, a storm
 * weight, and blizzard fog while it snows in the wind.
 */
public final class Winter {

    private Winter() {}

    /** Key of the world temperature offset set through Feel. */
    private static final java.util.UUID DEPTH =
            java.util.UUID.fromString("7e0de700-0000-4000-8000-0000000008f1");

    /** Degrees C per Minecraft temperature unit. */
    private static final double C_PER_MC = 25.0;

    /**
     * The WINTER setting as it was on the previous tick.
     */
    private static boolean wasOn;

    /** Whether blizzard fog is enabled. */
    public static boolean blizzards() {
        return SeasonsConfig.WINTER.get() && SeasonsConfig.BLIZZARD_FOG.get() > 0;
    }

    /** The storm weight while winter is on; 1 otherwise. */
    public static double stormWeight() {
        return SeasonsConfig.WINTER.get() ? SeasonsConfig.WINTER_STORMS.get() : 1.0;
    }

    /**
     * Degrees C the cold is deepened by in a sub-season: in full at 10, scaled
     * by the shoulder setting at other sub-seasons from 9 up, 0 below or when off.
     */
    static double depthC(int sub) {
        // For example, a depth of 8 C with a shoulder of 0.5 gives 4 C at sub-season 9 and 8 C at
        // 10.
        if (!SeasonsConfig.WINTER.get() || sub < 9) return 0;
        double lean = sub == 10 ? 1.0 : SeasonsConfig.WINTER_SHOULDER.get();
        return SeasonsConfig.WINTER_DEPTH_C.get() * lean;
    }

    static void tick(ServerLevel level) {
        // runs while winter is on, and once more after it is switched off so
        // the offset is cleared
        boolean on = SeasonsConfig.WINTER.get();
        if (!on && !wasOn) return;
        // Recorded before the work, so after the one run with winter off, later ticks return at
        // the check above.
        wasOn = on;
        long budget = Budget.start();
        // Without a present calendar the depth is 0, which clears any offset already set.
        double depth = Calendar.present() ? depthC(Calendar.sub(level)) : 0;
        // The depth is turned into Minecraft units, rounded to three decimals and negated to make
        // things colder. For example, 5 C / 25 = 0.2, which gives -0.2.
        double boost = -Math.round(depth / C_PER_MC * 1000) / 1000.0;
        for (ServerPlayer player : level.m_6907_()) {
            // Spectators are written a 0 offset rather than skipped, which clears any offset left
            // from before.
            Feel.set(player, "cold_sweat", "world_temperature", DEPTH, "weder: deep winter",
                    player.m_5833_() ? 0 : boost);
        }
        Budget.stop("winter", budget);
    }

    /**
     * Blizzard fog for one player: 0 unless it snows at their eyes; grows with
     * the wind up to the blizzard speed, never below a quarter, and is thinned
     * under a roof.
     */
    static double blizzardAt(ServerLevel level, ServerPlayer player) {
        BlockPos eyes = BlockPos.m_274561_(player.m_20185_(), player.m_20188_(), player.m_20189_());
        if (!Sky.snowingAt(level, player.m_20185_(), player.m_20189_(), eyes)) return 0;
        double kmh = Sky.windKmh(level, player.m_20185_(), player.m_20189_());
        // For example, 30 km/h against a blizzard speed of 60 gives 0.5. The value is capped at 1
        // once the wind reaches that speed.
        double carried = Math.min(1.0, kmh / SeasonsConfig.BLIZZARD_KMH.get());
        // For example, with fog 0.8 a carried value of 0.5 gives 0.4, while still air is raised to
        // the 0.25 floor, giving 0.2.
        double density = SeasonsConfig.BLIZZARD_FOG.get() * Math.max(0.25, carried);
        return level.m_45527_(eyes) ? density : density * SeasonsConfig.BLIZZARD_UNDER_ROOF.get();
    }

    /** One player's winter, plain: what the season is wearing on them. */
    static String describe(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Without a calendar sub-season 4 is used, which is below 9, so the depth is 0 and the
        // storm factor is 1.
        int sub = Calendar.present() ? Calendar.sub(level) : 4;
        return String.format("%s: winter %s; cold deepened by %.1f C; storms x%.2f; blizzard %.2f",
                player.m_36316_().getName(),
                SeasonsConfig.WINTER.get() ? "on" : "off",
                depthC(sub), sub >= 9 ? stormWeight() : 1.0,
                blizzards() ? blizzardAt(level, player) : 0.0);
    }
}
