/* Stand-in for Minecraft's Tag (1.20.1, SRG names): one NBT value. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** TAG_COMPOUND */
    byte TAG_COMPOUND = 10;
    /** TAG_INT */
    byte TAG_INT = 3;
    /** TAG_INT_ARRAY */
    byte TAG_INT_ARRAY = 11;
    /** TAG_LONG */
    byte TAG_LONG = 4;
    /** TAG_STRING */
    byte TAG_STRING = 8;

    /** copy */
    Tag m_6426_();

    /** write: the payload, without id or name. */
    void m_6434_(DataOutput out) throws IOException;

    /** getId: the NBT type byte. */
    byte m_7060_();

    /** getAsString */
    default String m_7916_() { return toString(); }

    /** TAG_LIST */
    int TAG_LIST = 9;
}
