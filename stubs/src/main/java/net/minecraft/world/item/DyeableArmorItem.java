/* Stand-in for Minecraft's DyeableArmorItem (1.20.1, SRG names): leather armour, which takes a colour. */
package net.minecraft.world.item;

public class DyeableArmorItem extends Item implements DyeableLeatherItem {
    public DyeableArmorItem(Item.Properties properties) { super(properties); }
}
