/* Stand-in for Minecraft's LongArrayTag (1.20.1, SRG names): an array of longs. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    /** getAsLongArray */
    public long[] m_128851_() { return data; }

    @Override
    public Tag m_6426_() { return new LongArrayTag(data.clone()); }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long l : data) out.writeLong(l);
    }

    @Override
    public byte m_7060_() { return 12; }

    /**
     * Prints [1, 2] here, whereas Minecraft prints [L;1L,2L].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
