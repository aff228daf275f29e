/* Stand-in for Minecraft's NbtUtils (1.20.1, SRG names): NBT helpers. */
package net.minecraft.nbt;

public class NbtUtils {
    /** addCurrentDataVersion: the 1.20.1 data version (3465). */
    public static CompoundTag m_264171_(CompoundTag tag) {
        tag.m_128405_("DataVersion", 3465);
        return tag;
    }
}
