/* Stand-in for Minecraft's LevelHeightAccessor (1.20.1, SRG names): a level's lowest y and its height. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getHeight */
    int m_141928_();

    /** getMinBuildHeight */
    int m_141937_();

    /** getMaxBuildHeight */
    default int m_151558_() { return m_141937_() + m_141928_(); }
}
