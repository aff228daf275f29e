/* Stand-in for Minecraft's ShovelItem (1.20.1): a shovel; the mods test for it by type. */
package net.minecraft.world.item;

public class ShovelItem extends Item {
    public ShovelItem(Item.Properties properties) { super(properties); }
}
