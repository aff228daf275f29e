/* Stand-in for Minecraft's Biome (1.20.1, SRG names): a biome's temperature and downfall. */
package net.minecraft.world.level.biome;

public class Biome {
    private final ClimateSettings climate;

    public Biome(float temperature, float downfall) { this.climate = new ClimateSettings(downfall > 0, temperature, downfall); }

    /** Forge: the climate after biome modifiers (none here). */
    public ClimateSettings getModifiedClimateSettings() { return climate; }

    /** getBaseTemperature */
    public float m_47554_() { return climate.f_47681_(); }

    /** coldEnoughToSnow: a cold biome (below 0.15). */
    public boolean m_198904_(net.minecraft.core.BlockPos pos) { return m_47554_() < 0.15f; }

    /** The biome's climate: has precipitation, temperature, downfall. */
    public record ClimateSettings(boolean f_263819_, float f_47681_, float f_47683_) {}
}
