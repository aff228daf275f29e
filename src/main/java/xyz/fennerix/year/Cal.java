/*
 * The folk date for the year's customs, read from auren's FolkCalendar in the overworld. month is
 * the 0-based folk month (Hrēþmōnaþ 0 to Solmōnaþ 11, as FolkCalendar.MONTHS), season its quarter
 * (0 spring to 3 winter) and year the folk year. Without a calendar (no Serene Seasons) month and
 * season read -1 and year 0, so no month's custom comes round.
 */
package xyz.fennerix.year;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

import xyz.fennerix.auren.world.FolkCalendar;

final class Cal {
    private Cal() {
    }

    /** Today in the overworld, or null without a calendar. */
    @Nullable
    static FolkCalendar.Day today(MinecraftServer server) {
        return FolkCalendar.today(server.m_129783_());
    }

    /** The 0-based folk month, or -1 without a calendar. */
    static int month(MinecraftServer server) {
        FolkCalendar.Day d = today(server);
        return d == null ? -1 : d.sub();
    }

    /** The season, 0 spring to 3 winter, or -1 without a calendar. */
    static int season(MinecraftServer server) {
        int m = month(server);
        return m < 0 ? -1 : m / 3;
    }

    /** The folk year, or 0 without a calendar. */
    static int year(MinecraftServer server) {
        FolkCalendar.Day d = today(server);
        return d == null ? 0 : d.year();
    }
}
