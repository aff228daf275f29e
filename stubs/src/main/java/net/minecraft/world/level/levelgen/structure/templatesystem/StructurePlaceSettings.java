/* Stand-in for Minecraft's StructurePlaceSettings (1.20.1): how a template is placed; the stand-in places as saved. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
