/* Stand-in for Serene Seasons' SeasonHooks: a biome's temperature shifted by the sub-season. */
package sereneseasons.season;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import sereneseasons.api.season.Season;

public class SeasonHooks {
    /** Temperature offset per sub-season, early spring first (Minecraft units). */
    private static final float[] SHIFT = {-0.15f, -0.05f, 0f, 0.05f, 0.1f, 0.05f, 0f, -0.05f, -0.15f, -0.25f, -0.35f, -0.25f};

    public static float getBiomeTemperatureInSeason(Season.SubSeason sub, Holder<Biome> biome, BlockPos pos) {
        return biome.m_203334_().m_47554_() + SHIFT[sub.ordinal()];
    }
}
