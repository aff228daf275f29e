/* Stand-in for Simple Voice Chat's VoiceDistanceEvent: how far a player's voice carries, which listeners may change. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public class VoiceDistanceEvent {
    private float distance;
    private final MicrophonePacket packet;
    private final VoicechatConnection sender;

    public VoiceDistanceEvent(VoicechatConnection sender, MicrophonePacket packet, float distance) {
        this.sender = sender;
        this.packet = packet;
        this.distance = distance;
    }

    public float getDistance() { return distance; }

    public MicrophonePacket getPacket() { return packet; }

    public VoicechatConnection getSenderConnection() { return sender; }

    public void setDistance(float distance) { this.distance = distance; }
}
