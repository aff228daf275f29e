/* Stand-in for Minecraft's StringTag (1.20.1, SRG names): one string. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag t && t.data.equals(data); }

    @Override
    public int hashCode() { return data.hashCode(); }

    /** valueOf */
    public static StringTag m_129297_(String value) { return new StringTag(value); }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeUTF(data); }

    @Override
    public byte m_7060_() { return 8; }

    /** getAsString */
    public String m_7916_() { return data; }

    /**
     * Always quotes with double quotes and escapes any inside. Minecraft switches to single quotes
     * when the first quote inside is a double one.
     */
    @Override
    public String toString() { return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
