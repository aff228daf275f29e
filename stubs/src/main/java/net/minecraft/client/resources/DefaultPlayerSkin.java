/* Stand-in for Minecraft's DefaultPlayerSkin (1.20.1, SRG names): the default skin a player id picks. */
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/player/slim/alex.png");

    /** getDefaultSkin: Steve */
    public static ResourceLocation m_118626_() { return STEVE; }

    /** getDefaultSkin(uuid): Alex for odd id hashes, Steve for even ones */
    public static ResourceLocation m_118627_(UUID id) { return (id.hashCode() & 1) == 1 ? ALEX : STEVE; }
}
