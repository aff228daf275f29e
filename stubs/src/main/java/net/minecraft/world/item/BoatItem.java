/* Stand-in for Minecraft's BoatItem (1.20.1): a boat, placed on water; the mods test for it by type. */
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Item.Properties properties) { super(properties); }
}
