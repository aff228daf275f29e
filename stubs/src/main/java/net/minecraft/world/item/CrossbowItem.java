/* Stand-in for Minecraft's CrossbowItem (1.20.1): a crossbow; the mods test for it by type. */
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) { super(properties); }
}
