/* Stand-in for Forge's ServerChatEvent: a player's chat line; cancel it and nobody sees it. */
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ServerChatEvent extends Event {
    private Component message;
    private final ServerPlayer player;
    private final String rawText;

    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.rawText = rawText;
        this.message = message;
    }

    public Component getMessage() { return message; }

    public ServerPlayer getPlayer() { return player; }

    public String getRawText() { return rawText; }

    public String getUsername() { return player.m_36316_().getName(); }

    public void setMessage(Component value) { message = value; }
}
