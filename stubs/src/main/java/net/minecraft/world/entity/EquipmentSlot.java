/* Stand-in for Minecraft's EquipmentSlot (1.20.1, SRG names): the equipment slots. */
package net.minecraft.world.entity;

public enum EquipmentSlot {
}
