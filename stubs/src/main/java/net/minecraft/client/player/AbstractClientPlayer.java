/* Stand-in for Minecraft's AbstractClientPlayer (1.20.1, SRG names): a player as the client sees it. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(net.minecraft.world.level.Level level, GameProfile profile) { super(level, profile); }

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /** getModelName: the default skin's model for the player's id ("slim" for Alex, else "default"). */
    public String m_108564_() {
        return net.minecraft.client.resources.DefaultPlayerSkin.m_118627_(m_20148_()).m_135815_().contains("/slim/") ? "slim" : "default";
    }
}
