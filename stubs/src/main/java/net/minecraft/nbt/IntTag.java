/* Stand-in for Minecraft's IntTag (1.20.1, SRG names): one int. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    /**
     * valueOf builds a new tag on each call, whereas Minecraft caches -128 to 1024, so == between
     * equal values can differ.
     */
    private IntTag(int data) { this.data = data; }

    @Override
    public boolean equals(Object o) { return o instanceof IntTag t && t.data == data; }

    @Override
    public int hashCode() { return data; }

    /** valueOf */
    public static IntTag m_128679_(int value) { return new IntTag(value); }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeInt(data); }

    /** getAsLong */
    @Override
    public long m_7046_() { return (long) data; }

    /** getAsInt */
    public int m_7047_() { return data; }

    @Override
    public byte m_7060_() { return 3; }

    @Override
    public String toString() { return String.valueOf(data); }
}
