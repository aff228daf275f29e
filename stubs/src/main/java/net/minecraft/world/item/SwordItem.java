/* Stand-in for Minecraft's SwordItem (1.20.1, SRG names): a sword. */
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Item.Properties properties) { super(properties); }

    /** A sword of a tier, with its damage and speed (the stand-in keeps only the properties). */
    public SwordItem(Tiers tier, int damage, float speed, Item.Properties properties) { super(properties); }
}
