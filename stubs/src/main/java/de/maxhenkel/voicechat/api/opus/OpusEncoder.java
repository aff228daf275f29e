/* Stand-in for Simple Voice Chat's OpusEncoder: turns 16-bit samples into a frame's bytes (here plain little-endian PCM, not Opus). */
package de.maxhenkel.voicechat.api.opus;

public class OpusEncoder {
    private boolean closed;

    public void close() { closed = true; }

    public byte[] encode(short[] samples) {
        if (closed) throw new IllegalStateException("encoder closed");
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }
}
