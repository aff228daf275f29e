/* Stand-in for Minecraft's InteractionResultHolder (1.20.1, SRG names): a result with a value. */
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
