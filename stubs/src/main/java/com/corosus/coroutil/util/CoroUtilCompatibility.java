/* Stand-in for CoroUtil's compatibility helper: a biome's temperature, through Serene Seasons' hook when that is present. */
package com.corosus.coroutil.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import sereneseasons.api.season.SeasonHelper;
import sereneseasons.season.SeasonHooks;

public class CoroUtilCompatibility {
    public static float getAdjustedTemperature(Level level, Biome biome, BlockPos pos) {
        if (!net.minecraftforge.fml.ModList.get().isLoaded("sereneseasons")) return biome.m_47554_();
        return SeasonHooks.getBiomeTemperatureInSeason(SeasonHelper.getSeasonState(level).getSubSeason(),
                net.minecraft.core.Holder.m_205709_(biome), pos);
    }
}
