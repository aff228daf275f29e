/* Stand-in for Simple Voice Chat's MicrophonePacketEvent: a player's microphone packet reached the server; cancel drops it. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public class MicrophonePacketEvent {
    private boolean cancelled;
    private final MicrophonePacket packet;
    private final VoicechatConnection sender;

    public MicrophonePacketEvent(VoicechatConnection sender, MicrophonePacket packet) {
        this.sender = sender;
        this.packet = packet;
    }

    public void cancel() { cancelled = true; }

    public MicrophonePacket getPacket() { return packet; }

    public VoicechatConnection getSenderConnection() { return sender; }

    public boolean isCancelled() { return cancelled; }
}
