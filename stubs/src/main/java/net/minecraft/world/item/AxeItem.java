/* Stand-in for Minecraft's AxeItem (1.20.1, SRG names): an axe. */
package net.minecraft.world.item;

public class AxeItem extends TieredItem {
    public AxeItem(Item.Properties properties) { super(properties); }
}
