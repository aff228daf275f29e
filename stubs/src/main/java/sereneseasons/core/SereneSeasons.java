/* Stand-in for Serene Seasons' mod class: loaded as "sereneseasons"; the overworld's season cycle moves one tick each server tick. */
package sereneseasons.core;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;

import sereneseasons.season.SeasonHandler;
import sereneseasons.season.SeasonSavedData;
import sereneseasons.season.SeasonTime;

@Mod("sereneseasons")
public class SereneSeasons {
    public SereneSeasons() {
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase != TickEvent.Phase.END) return;
            SeasonSavedData data = SeasonHandler.getSeasonSavedData(e.getServer().m_129783_());
            if (data == null) return;
            data.seasonCycleTicks = (data.seasonCycleTicks + 1) % SeasonTime.ZERO.getCycleDuration();
            data.m_77762_();
        });
    }
}
