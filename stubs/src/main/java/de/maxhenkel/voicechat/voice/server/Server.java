/* Stand-in for Simple Voice Chat's voice server: takes microphone frames, asks the plugins (packet, distance events) and opens entity channels. */
package de.maxhenkel.voicechat.voice.server;

import java.util.List;
import java.util.UUID;

import de.maxhenkel.voicechat.Voicechat;
import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoiceDistanceEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.voice.common.MicPacket;

import net.minecraft.server.MinecraftServer;

public class Server implements VoicechatServerApi {
    /** How far a voice carries; a whisper carries half as far. */
    public static final double DISTANCE = 48.0;

    private boolean closed;
    private final MinecraftServer minecraft;
    private final Voicechat mod;

    public Server(Voicechat mod, MinecraftServer minecraft) {
        this.mod = mod;
        this.minecraft = minecraft;
    }

    public void close() { closed = true; }

    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        return closed ? null : new EntityAudioChannel(this, channelId, entity);
    }

    public OpusEncoder createEncoder() { return new OpusEncoder(); }

    public void fire(Object event) { mod.fire(event); }

    public Entity fromEntity(Object entity) {
        net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity) entity;
        return new Entity() {
            public Object getEntity() { return e; }
            public UUID getUuid() { return e.m_20148_(); }
        };
    }

    /** Every online player counts as running the voice chat client, connected and enabled. */
    public VoicechatConnection getConnectionOf(UUID player) {
        net.minecraft.server.level.ServerPlayer p = minecraft.m_6846_().m_11259_(player);
        if (p == null) return null;
        ServerPlayer who = player(p);
        return new VoicechatConnection() {
            public ServerPlayer getPlayer() { return who; }
            public boolean isConnected() { return !closed; }
            // The real voice server reports each player's actual client state; this stub fixes
            // isDisabled to false and isInstalled to true for anyone online.
            public boolean isDisabled() { return false; }
            public boolean isInstalled() { return true; }
        };
    }

    public double getVoiceChatDistance() { return DISTANCE; }

    public boolean isClosed() { return closed; }

    /** A frame from a player's client: the plugins may drop it, then set how far it carries. */
    public void onMicPacket(UUID sender, MicPacket packet) {
        VoicechatConnection from = getConnectionOf(sender);
        if (closed || from == null) return;
        MicrophonePacketEvent heard = new MicrophonePacketEvent(from, packet);
        fire(heard);
        if (heard.isCancelled()) return;
        fire(new VoiceDistanceEvent(from, packet, (float) (packet.isWhispering() ? DISTANCE / 2 : DISTANCE)));
    }

    public ServerPlayer player(net.minecraft.server.level.ServerPlayer p) {
        return new ServerPlayer() {
            public Object getEntity() { return p; }
            public UUID getUuid() { return p.m_20148_(); }
        };
    }

    public List<net.minecraft.server.level.ServerPlayer> players() { return minecraft.m_6846_().m_11314_(); }
}
