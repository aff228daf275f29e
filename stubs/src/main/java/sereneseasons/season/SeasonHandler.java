/* Stand-in for Serene Seasons' SeasonHandler: the saved season data of a level, and the update sent to its players. */
package sereneseasons.season;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class SeasonHandler {
    /** The cycle ticks sent to clients, oldest first. */
    public static final List<Integer> SENT = new ArrayList<>();

    public static SeasonSavedData getSeasonSavedData(Level level) {
        if (!(level instanceof ServerLevel server)) return null;
        return server.m_8895_().m_164861_(SeasonSavedData::load, SeasonSavedData::new, "seasons");
    }

    public static void sendSeasonUpdate(Level level) {
        SeasonSavedData data = getSeasonSavedData(level);
        if (data != null) SENT.add(data.seasonCycleTicks);
    }
}
