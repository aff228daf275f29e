/* Stand-in for Minecraft's NbtUtils (1.20.1, SRG names): NBT helpers. */
package net.minecraft.nbt;

public class NbtUtils {
}
