/* Stand-in for Minecraft's StructureTemplate (1.20.1, SRG names): a saved structure: blocks by offset. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
