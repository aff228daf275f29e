/* Stand-in for Simple Voice Chat's EntityAudioChannel: a voice that follows an entity and reaches the players near it. */
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.UUID;
import java.util.function.Predicate;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.voice.server.Server;

public class EntityAudioChannel {
    private final UUID channelId;
    private float distance;
    private final Entity entity;
    private Predicate<ServerPlayer> filter = p -> true;
    private final Server server;
    private boolean whispering;

    public EntityAudioChannel(Server server, UUID channelId, Entity entity) {
        this.server = server;
        this.channelId = channelId;
        this.entity = entity;
        this.distance = (float) server.getVoiceChatDistance();
    }

    /** Sends nothing more for this frame run; the stand-in sends each frame at once, so nothing is held back. */
    public void flush() {}

    public boolean isClosed() { return server.isClosed(); }

    /** One frame to every player near the entity, in its level, that the filter lets through. */
    public void send(byte[] data) {
        if (isClosed() || !(entity.getEntity() instanceof net.minecraft.world.entity.Entity body)) return;
        for (net.minecraft.server.level.ServerPlayer p : server.players()) {
            ServerPlayer listener = server.player(p);
            if (p.m_9236_() != body.m_9236_() || p.m_20280_(body) > (double) distance * distance || !filter.test(listener)) continue;
            server.fire(new de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent(channelId,
                    server.getConnectionOf(p.m_20148_()),
                    new EntitySoundPacket(distance, entity.getUuid(), data, whispering)));
        }
    }

    public void setDistance(float distance) { this.distance = distance; }

    public void setFilter(Predicate<ServerPlayer> filter) { this.filter = filter; }

    public void setWhispering(boolean whispering) { this.whispering = whispering; }
}
