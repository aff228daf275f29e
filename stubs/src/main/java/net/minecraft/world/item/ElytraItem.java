/* Stand-in for Minecraft's ElytraItem (1.20.1, SRG names): wings worn on the chest. */
package net.minecraft.world.item;

public class ElytraItem extends Item {
    public ElytraItem(Item.Properties properties) {
        super(properties);
    }
}
