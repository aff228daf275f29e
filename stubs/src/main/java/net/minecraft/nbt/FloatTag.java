/* Stand-in for Minecraft's FloatTag (1.20.1, SRG names): one float. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Holds one immutable float; equality compares values with ==, and writing emits only its four
 * bytes, with no type id or name.
 */
public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    @Override
    public boolean equals(Object o) { return o instanceof FloatTag t && t.data == data; }

    @Override
    public int hashCode() { return Float.hashCode(data); }

    /** valueOf */
    public static FloatTag m_128566_(float value) { return new FloatTag(value); }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeFloat(data); }

    /** getAsLong */
    @Override
    public long m_7046_() { return (long) data; }

    /** getAsFloat */
    public float m_7057_() { return data; }

    @Override
    public byte m_7060_() { return 5; }

    @Override
    public String toString() { return data + "f"; }
}
