/* Stand-in for Minecraft's EntityArgument (1.20.1, SRG names): the entity selector argument. */
package net.minecraft.commands.arguments;

public class EntityArgument {
}
