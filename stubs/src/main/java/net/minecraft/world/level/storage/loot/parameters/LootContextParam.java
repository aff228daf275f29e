/* Stand-in for Minecraft's LootContextParam (1.20.1): a named parameter of a loot roll. */
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {}
