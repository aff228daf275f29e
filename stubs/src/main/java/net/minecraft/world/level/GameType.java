/* Stand-in for Minecraft's GameType (1.20.1, SRG names): a player's game mode, with its id and name. */
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** getId */
    public int m_46392_() { return ordinal(); }

    /** byId: survival for an unknown id */
    public static GameType m_46393_(int id) { return id >= 0 && id < values().length ? values()[id] : SURVIVAL; }

    /** getName */
    public String m_46405_() { return name().toLowerCase(java.util.Locale.ROOT); }
}
