/* Stand-in for Serene Seasons' ISeasonState: where in the year cycle a world stands. */
package sereneseasons.api.season;

public interface ISeasonState {
    int getCycleDuration();

    int getDay();

    int getDayDuration();

    Season getSeason();

    int getSeasonCycleTicks();

    int getSeasonDuration();

    Season.SubSeason getSubSeason();

    int getSubSeasonDuration();
}
