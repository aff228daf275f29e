/* Stand-in for Minecraft's MoverType (1.20.1): who moved an entity. */
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
