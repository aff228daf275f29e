/* Stand-in for Minecraft's IntArrayTag (1.20.1, SRG names): an array of ints. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    /** getAsIntArray */
    public int[] m_128648_() { return data; }

    @Override
    public Tag m_6426_() { return new IntArrayTag(data.clone()); }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int i : data) out.writeInt(i);
    }

    @Override
    public byte m_7060_() { return 11; }

    /**
     * Prints [1, 2] here, whereas Minecraft prints [I;1,2].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
