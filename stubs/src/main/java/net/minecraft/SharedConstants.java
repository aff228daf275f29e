/* Stand-in for Minecraft's SharedConstants (1.20.1, SRG names): the game's version and its data version. */
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion VERSION = new WorldVersion();

    /** getCurrentVersion */
    public static WorldVersion m_183709_() { return VERSION; }

    /** The running game's version. */
    public static class WorldVersion {
        /** getDataVersion */
        public DataVersion m_183476_() { return new DataVersion(3465); }
    }

    /** A save format's version number. */
    public record DataVersion(int version) {
        /** getVersion */
        public int m_193006_() { return version; }
    }
}
