/* Stand-in for Minecraft's DoubleTag (1.20.1, SRG names): one double. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * getAsLong truncates toward zero, so -1.5 gives -1, whereas Minecraft floors it to -2.
 */
public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    @Override
    public boolean equals(Object o) { return o instanceof DoubleTag t && t.data == data; }

    @Override
    public int hashCode() { return Double.hashCode(data); }

    /** valueOf */
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeDouble(data); }

    /** getAsLong */
    @Override
    public long m_7046_() { return (long) data; }

    @Override
    public byte m_7060_() { return 6; }

    /** getAsDouble */
    public double m_7061_() { return data; }

    @Override
    public String toString() { return data + "d"; }
}
