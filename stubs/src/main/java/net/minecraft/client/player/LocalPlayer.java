/* Stand-in for Minecraft's LocalPlayer (1.20.1, SRG names): the client's own player. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;


public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(net.minecraft.world.level.Level level, GameProfile profile) { super(level, profile); }

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }
}
