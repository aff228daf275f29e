/* Stand-in for Minecraft's ByteTag (1.20.1, SRG names): one byte, also how NBT keeps a boolean. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    /**
     * valueOf builds a new tag on each call, whereas Minecraft hands out cached ones, so ==
     * between equal values can differ.
     */
    private ByteTag(byte data) { this.data = data; }

    @Override
    public boolean equals(Object o) { return o instanceof ByteTag b && b.data == data; }

    @Override
    public int hashCode() { return data; }

    /** valueOf(byte) */
    public static ByteTag m_128266_(byte value) { return new ByteTag(value); }

    /** valueOf(boolean) */
    public static ByteTag m_128273_(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeByte(data); }

    /** getAsLong */
    @Override
    public long m_7046_() { return (long) data; }

    @Override
    public byte m_7060_() { return 1; }

    /** getAsByte */
    public byte m_7063_() { return data; }

    @Override
    public String toString() { return data + "b"; }
}
