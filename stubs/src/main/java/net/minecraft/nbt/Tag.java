/* Stand-in for Minecraft's Tag (1.20.1, SRG names): one NBT value. */
package net.minecraft.nbt;

public interface Tag {
    /** copy */
    Tag m_6426_();

    /** getId: the NBT type byte. */
    byte m_7060_();
}
