/* Stand-in for Serene Seasons' Season: the four seasons and the twelve sub-seasons in cycle order. */
package sereneseasons.api.season;

public enum Season {
    SPRING, SUMMER, AUTUMN, WINTER;

    public enum SubSeason {
        EARLY_SPRING, MID_SPRING, LATE_SPRING,
        EARLY_SUMMER, MID_SUMMER, LATE_SUMMER,
        EARLY_AUTUMN, MID_AUTUMN, LATE_AUTUMN,
        EARLY_WINTER, MID_WINTER, LATE_WINTER;

        public Season getSeason() {
            return Season.values()[ordinal() / 3];
        }
    }
}
