/* Stand-in for Serene Seasons' SeasonHelper: a world's season state, read from its saved cycle tick. */
package sereneseasons.api.season;

import net.minecraft.world.level.Level;

import sereneseasons.season.SeasonHandler;
import sereneseasons.season.SeasonTime;

public class SeasonHelper {
    public static ISeasonState getSeasonState(Level level) {
        var data = SeasonHandler.getSeasonSavedData(level);
        return new SeasonTime(data == null ? 0 : data.seasonCycleTicks);
    }
}
