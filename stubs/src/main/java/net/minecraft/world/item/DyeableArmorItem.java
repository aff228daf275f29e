/* Stand-in for Minecraft's DyeableArmorItem (1.20.1, SRG names): leather armour, which takes a colour. */
package net.minecraft.world.item;

public class DyeableArmorItem extends ArmorItem implements DyeableLeatherItem {
    public DyeableArmorItem(ArmorMaterial material, Item.Properties properties) { super(material, properties); }
}
