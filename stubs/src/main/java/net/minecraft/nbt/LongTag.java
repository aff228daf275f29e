/* Stand-in for Minecraft's LongTag (1.20.1, SRG names): one long. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    /**
     * valueOf builds a new tag on each call, whereas Minecraft caches -128 to 1024, so == between
     * equal values can differ.
     */
    private LongTag(long data) { this.data = data; }

    @Override
    public boolean equals(Object o) { return o instanceof LongTag t && t.data == data; }

    @Override
    public int hashCode() { return Long.hashCode(data); }

    /** valueOf */
    public static LongTag m_128882_(long value) { return new LongTag(value); }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeLong(data); }

    /** getAsLong */
    @Override
    public long m_7046_() { return data; }

    @Override
    public byte m_7060_() { return 4; }

    @Override
    public String toString() { return data + "L"; }
}
