/* Stand-in for Minecraft's Enemy (1.20.1): marks a hostile mob. */
package net.minecraft.world.entity.monster;

public interface Enemy {}
