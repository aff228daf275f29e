/* Stand-in for Forge's ItemHandlerHelper: item handler helpers. */
package net.minecraftforge.items;

public class ItemHandlerHelper {
}
