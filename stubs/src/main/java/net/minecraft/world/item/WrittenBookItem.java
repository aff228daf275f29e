/* Stand-in for Minecraft's WrittenBookItem (1.20.1): a signed book; the mods test for it by type. */
package net.minecraft.world.item;

public class WrittenBookItem extends Item {
    public WrittenBookItem(Item.Properties properties) { super(properties); }
}
