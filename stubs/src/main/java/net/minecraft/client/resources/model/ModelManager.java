/* Stand-in for Minecraft's ModelManager: the baked models (none in the stand-in). */
package net.minecraft.client.resources.model;

public class ModelManager {
}
