/* Stand-in for Minecraft's PickaxeItem (1.20.1, SRG names): a pickaxe. */
package net.minecraft.world.item;

public class PickaxeItem extends TieredItem {
    public PickaxeItem(Item.Properties properties) { super(properties); }

    /** A pickaxe of a tier, with its damage and speed (the stand-in keeps the tier and the properties). */
    public PickaxeItem(Tiers tier, int damage, float speed, Item.Properties properties) { super(tier, properties); }
}
