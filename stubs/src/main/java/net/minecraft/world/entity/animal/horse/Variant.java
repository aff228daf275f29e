/* Stand-in for Minecraft's horse Variant (1.20.1): horse coat colours. */
package net.minecraft.world.entity.animal.horse;

public enum Variant { WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN }
