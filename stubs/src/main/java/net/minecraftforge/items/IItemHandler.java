/* Stand-in for Forge's IItemHandler: slots of item stacks. */
package net.minecraftforge.items;

public interface IItemHandler {
}
