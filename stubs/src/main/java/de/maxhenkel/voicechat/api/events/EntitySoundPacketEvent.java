/* Stand-in for Simple Voice Chat's EntitySoundPacketEvent: an entity channel's sound is about to reach one listener. */
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public class EntitySoundPacketEvent {
    private final EntitySoundPacket packet;
    private final VoicechatConnection receiver;
    private final UUID source;

    public EntitySoundPacketEvent(UUID source, VoicechatConnection receiver, EntitySoundPacket packet) {
        this.source = source;
        this.receiver = receiver;
        this.packet = packet;
    }

    public EntitySoundPacket getPacket() { return packet; }

    public VoicechatConnection getReceiverConnection() { return receiver; }

    /** The channel the sound came from. */
    public UUID getSource() { return source; }
}
