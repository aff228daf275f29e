/* Stand-in for Minecraft's NbtUtils (1.20.1, SRG names): NBT helpers. */
package net.minecraft.nbt;

public class NbtUtils {
    /** createUUID: the id as four ints. */
    public static IntArrayTag m_129226_(java.util.UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    /** loadUUID: from four ints; anything else is refused. */
    public static java.util.UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag t) || t.m_128648_().length != 4) throw new IllegalArgumentException("Expected UUID-Tag to be of type int array of length 4");
        int[] a = t.m_128648_();
        return new java.util.UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    /** addCurrentDataVersion: the game's data version under "DataVersion" */
    public static CompoundTag m_264171_(CompoundTag tag) {
        tag.m_128405_("DataVersion", net.minecraft.SharedConstants.m_183709_().m_183476_().m_193006_());
        return tag;
    }
}
