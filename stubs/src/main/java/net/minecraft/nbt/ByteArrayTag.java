/* Stand-in for Minecraft's ByteArrayTag (1.20.1, SRG names): an array of bytes. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    @Override
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    /** getAsByteArray */
    public byte[] m_128227_() { return data; }

    @Override
    public Tag m_6426_() { return new ByteArrayTag(data.clone()); }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    @Override
    public byte m_7060_() { return 7; }

    /**
     * Prints in the Arrays.toString form, [1, 2], whereas Minecraft prints [B;1B,2B].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
