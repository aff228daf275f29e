/* Stand-in for Minecraft's PlayerInfo (1.20.1, SRG names): a player in the tab list, with their skin. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final java.util.UUID id;

    public PlayerInfo(java.util.UUID id) { this.id = id; }

    /** getSkinLocation: the default skin (the stand-in loads none). */
    public ResourceLocation m_105337_() { return DefaultPlayerSkin.m_118626_(); }
}
