/* Stand-in for Serene Seasons' ModConfig: the per-sub-season melt settings (Serene's defaults: no melting in winter). */
package sereneseasons.init;

import sereneseasons.api.season.Season;

public class ModConfig {
    public static final SeasonsConfig seasons = new SeasonsConfig();

    public static class SeasonsConfig {
        public SeasonProperties getSeasonProperties(Season.SubSeason sub) {
            boolean winter = sub.getSeason() == Season.WINTER;
            return new SeasonProperties(winter ? 0 : 1, winter ? 0f : 0.1f);
        }
    }

    public record SeasonProperties(int meltRolls, float meltChance) {}
}
