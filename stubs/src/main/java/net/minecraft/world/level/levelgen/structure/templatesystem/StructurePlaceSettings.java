/* Stand-in for Minecraft's StructurePlaceSettings (1.20.1, SRG names): how a structure template is placed. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
