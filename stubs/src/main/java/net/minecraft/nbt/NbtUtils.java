/* Stand-in for Minecraft's NbtUtils (1.20.1, SRG names): NBT helpers. */
package net.minecraft.nbt;

public class NbtUtils {
    /** addCurrentDataVersion: the game's data version under "DataVersion" */
    public static CompoundTag m_264171_(CompoundTag tag) {
        tag.m_128405_("DataVersion", net.minecraft.SharedConstants.m_183709_().m_183476_().m_193006_());
        return tag;
    }
}
