/* Stand-in for Minecraft's WritableBookItem (1.20.1): a book and quill; the mods test for it by type. */
package net.minecraft.world.item;

public class WritableBookItem extends Item {
    public WritableBookItem(Item.Properties properties) { super(properties); }
}
