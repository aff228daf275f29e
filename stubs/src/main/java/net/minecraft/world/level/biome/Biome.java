/* Stand-in for Minecraft's Biome (1.20.1, SRG names): a biome's temperature and downfall. */
package net.minecraft.world.level.biome;

public class Biome {
    private final ClimateSettings climate;

    public Biome(float temperature, float downfall) { this.climate = new ClimateSettings(downfall > 0, temperature, downfall); }

    /** Forge: the climate after biome modifiers (none here). */
    public ClimateSettings getModifiedClimateSettings() { return climate; }

    /** getBaseTemperature */
    public float m_47554_() { return climate.f_47681_(); }

    /** The biome's climate: has precipitation, temperature, downfall. */
    public record ClimateSettings(boolean f_263819_, float f_47681_, float f_47683_) {}
}
