/* Stand-in for Minecraft's TieredItem (1.20.1, SRG names): a tool or weapon of some tier. */
package net.minecraft.world.item;

public class TieredItem extends Item {
    public TieredItem(Item.Properties properties) { super(properties); }
}
