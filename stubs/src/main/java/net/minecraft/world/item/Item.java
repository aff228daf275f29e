/* Stand-in for Minecraft's Item (1.20.1, SRG names): an item type. */
package net.minecraft.world.item;

public class Item {
    protected final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    public static class Properties {
        int maxStackSize = 64;

        /** stacksTo */
        public Properties m_41487_(int size) { maxStackSize = size; return this; }
    }
}
