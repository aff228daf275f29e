/* Stand-in for Minecraft's Items (1.20.1, SRG names): the vanilla items the mods name, registered under their ids. */
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    /** AIR */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));

    private Items() {}

    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(id, item);
        return item;
    }
}
