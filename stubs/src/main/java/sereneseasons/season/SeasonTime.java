/* Stand-in for Serene Seasons' SeasonTime: a cycle tick and the durations it is measured in (Serene's defaults). */
package sereneseasons.season;

import sereneseasons.api.season.ISeasonState;
import sereneseasons.api.season.Season;

public final class SeasonTime implements ISeasonState {
    /** Ticks in a day, and days in a sub-season. */
    public static final int DAY_TICKS = 24000;
    public static final int SUB_SEASON_DAYS = 8;
    public static final SeasonTime ZERO = new SeasonTime(0);

    public final int time;

    public SeasonTime(int time) {
        this.time = time;
    }

    public int getCycleDuration() {
        return getSubSeasonDuration() * 12;
    }

    public int getDay() {
        return time / getDayDuration();
    }

    public int getDayDuration() {
        return DAY_TICKS;
    }

    public Season getSeason() {
        return getSubSeason().getSeason();
    }

    public int getSeasonCycleTicks() {
        return time;
    }

    public int getSeasonDuration() {
        return getSubSeasonDuration() * 3;
    }

    public Season.SubSeason getSubSeason() {
        return Season.SubSeason.values()[Math.floorMod(time / getSubSeasonDuration(), 12)];
    }

    public int getSubSeasonDuration() {
        return DAY_TICKS * SUB_SEASON_DAYS;
    }
}
