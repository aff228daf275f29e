/* Stand-in for Minecraft's PickaxeItem (1.20.1, SRG names): a pickaxe. */
package net.minecraft.world.item;

public class PickaxeItem extends TieredItem {
    public PickaxeItem(Item.Properties properties) { super(properties); }
}
