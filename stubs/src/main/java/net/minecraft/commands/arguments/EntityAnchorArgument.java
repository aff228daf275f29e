/* Stand-in for Minecraft's EntityAnchorArgument (1.20.1): which point of an entity is meant, feet or eyes. */
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    /** Feet or eyes. */
    public enum Anchor { FEET, EYES }
}
