/* Stand-in for Simple Voice Chat's MicPacket: a microphone frame as the client sends it to the voice server. */
package de.maxhenkel.voicechat.voice.common;

import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public class MicPacket implements MicrophonePacket {
    private final byte[] data;
    private final long sequenceNumber;
    private final boolean whispering;

    public MicPacket(byte[] data, boolean whispering, long sequenceNumber) {
        this.data = data;
        this.whispering = whispering;
        this.sequenceNumber = sequenceNumber;
    }

    public byte[] getOpusEncodedData() { return data; }

    public long getSequenceNumber() { return sequenceNumber; }

    public boolean isWhispering() { return whispering; }
}
