/* Stand-in for Minecraft's FlintAndSteelItem (1.20.1): flint and steel; the mods test for it by type. */
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Item.Properties properties) { super(properties); }
}
