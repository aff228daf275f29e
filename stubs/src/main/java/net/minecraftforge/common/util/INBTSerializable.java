/* Stand-in for Forge's INBTSerializable: state written to and read from a tag. */
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    void deserializeNBT(T nbt);

    T serializeNBT();
}
