/* Stand-in for Minecraft's ShortTag (1.20.1, SRG names): one short. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    /**
     * valueOf builds a new tag on each call, whereas Minecraft caches -128 to 1024, so == between
     * equal values can differ.
     */
    private ShortTag(short data) { this.data = data; }

    @Override
    public boolean equals(Object o) { return o instanceof ShortTag t && t.data == data; }

    @Override
    public int hashCode() { return data; }

    /** valueOf */
    public static ShortTag m_129258_(short value) { return new ShortTag(value); }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeShort(data); }

    /** getAsLong */
    @Override
    public long m_7046_() { return data; }

    @Override
    public byte m_7060_() { return 2; }

    /** getAsShort */
    public short m_7053_() { return data; }

    @Override
    public String toString() { return data + "s"; }
}
