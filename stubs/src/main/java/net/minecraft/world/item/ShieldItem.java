/* Stand-in for Minecraft's ShieldItem (1.20.1): a shield; the mods test for it by type. */
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) { super(properties); }
}
