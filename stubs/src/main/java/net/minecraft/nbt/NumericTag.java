/* Stand-in for Minecraft's NumericTag (1.20.1, SRG names): a tag holding one number. */
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    /** getAsLong */
    public abstract long m_7046_();
}
