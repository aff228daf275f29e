/*
 * Maps the eight festivals to days of the folk calendar and tracks the boons left when their rites
 * are held, all stored in BlotData. festivalToday, night and wallThin are worked out from
 * FolkCalendar and the level's time of day. check runs once per day, announcing a festival to Wyrd
 * and the chronicle. held records a boon with an expiry that boon later compares against game
 * time.
 */
package xyz.fennerix.blot;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Wyrd;
import xyz.fennerix.auren.world.FolkCalendar;

/** The festivals of the folk calendar and the boons their rites leave. */
public final class Wheel {

    /** Festival → calendar month index; the festival falls on the first day of that month. */
    public static final Map<String, Integer> MONTH = Map.of(
            "imbolc", 11, "spring_equinox", 1, "beltane", 2,
            "midsummer", 3, "lughnasadh", 5, "autumn_equinox", 6,
            "samhain", 8, "yule", 9);

    public static final Map<String, String> BOON = Map.of(
            "imbolc", "quickening", "spring_equinox", "balance", "beltane", "kindling",
            "midsummer", "high_sun", "lughnasadh", "first_loaf", "autumn_equinox", "harvest_home",
            "samhain", "the_dead_remembered", "yule", "the_hearth_kept");

    /** Which festival is today, if any. */
    public static String festivalToday(ServerLevel level) {
        FolkCalendar.Day day = FolkCalendar.today(level);
        // A null day, or any day but the first of a month, means no festival.
        if (day == null || day.day() != 1) return "";
        for (var e : MONTH.entrySet()) if (e.getValue().intValue() == day.sub()) return e.getKey();
        return "";
    }

    /** True during the night hours of a festival day. */
    public static boolean night(ServerLevel level) {
        return !festivalTonight(level).isEmpty();
    }

    /** Which festival's night it is, if any. */
    private static String festivalTonight(ServerLevel level) {
        // Night spans time of day 11500 through 23999 and 0 through 999, wrapping past midnight.
        long t = level.m_46468_() % 24000L;
        if (t >= 11500L) return festivalToday(level);
        if (t >= 1000L) return "";
        // Before 1000 the night began on the previous day, which was a festival if today is the second.
        FolkCalendar.Day day = FolkCalendar.today(level);
        if (day == null || day.day() != 2) return "";
        for (var e : MONTH.entrySet()) if (e.getValue().intValue() == day.sub()) return e.getKey();
        return "";
    }

    /** True on Samhain or Beltane night. */
    public static boolean wallThin(ServerLevel level) {
        String f = festivalTonight(level);
        return f.equals("samhain") || f.equals("beltane");
    }

    /** Once a day: on a festival, force the tides high until dawn. */
    static void check(ServerLevel level) {
        if (!BlotConfig.WHEEL.get()) return;
        long day = level.m_46468_() / 24000L;
        BlotData data = BlotData.get(level.m_7654_());
        // Stores day + 1 so that day 0 differs from the 0 a missing key reads; a second call on
        // the same day returns here.
        if (data.root.m_128454_("wheelDay") == day + 1L) return;
        data.root.m_128356_("wheelDay", day + 1L);
        data.m_77762_();
        String f = festivalToday(level);
        if (f.isEmpty()) return;
        // The end of night is tick 1000 of the next day on the day clock. At day time 123000 (day
        // 5), nightEnds is 145000, so Wyrd gets the current game time plus 22000.
        long nightEnds = day * 24000L + 24000L + 1000L;
        Wyrd.festival(level.m_7654_(),
                level.m_46467_() + (nightEnds - level.m_46468_()));
        AurenAudit.line(level.m_7654_(), "festival " + f + ": tides forced high until dawn");
        OwHooks.chronicle(level.m_7654_(), "festival", "", f);
    }

    /** Grants the festival's boon once its rite is held. */
    static void held(ServerLevel level, String festival, double strength, BlockPos c, List<ServerPlayer> witnesses) {
        // A festival missing from BOON uses its own name as the boon.
        String boon = BOON.getOrDefault(festival, festival);
        CompoundTag boons = BlotData.get(level.m_7654_()).section("boons");
        // Boon length scales with strength, capped at 1.5. Strength 1 gives 96000 ticks and
        // strength 2 gives 144000. Strength 0 gives an expiry of now, which boon already treats as
        // over.
        long until = level.m_46467_() + (long) (96_000 * Math.min(1.5, strength));
        // Keeps the later expiry, so a weaker rite never shortens a boon already running.
        boons.m_128356_(boon, Math.max(boons.m_128454_(boon), until));
        BlotData.get(level.m_7654_()).m_77762_();

        // Yule also leaves a hearth blessing around the rite's centre.
        if (festival.equals("yule")) Wards.add(level, c, "blessing:hearth", 48, until, "");
        OwHooks.chronicle(level.m_7654_(), "festival_rite", "",
                festival + " held by " + witnesses.size());
    }

    public static boolean boon(MinecraftServer server, String boon) {
        // A boon holds while its stored expiry is later than the game time of m_129783_(); an
        // unknown boon reads 0 and is inactive.
        return BlotData.get(server).section("boons").m_128454_(boon) > server.m_129783_().m_46467_();
    }

    private Wheel() {}
}
