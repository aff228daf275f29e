/* Stand-in for Minecraft's Items (1.20.1, SRG names): the vanilla items the mods name, registered under their ids. */
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    /** AIR */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** IRON_SWORD */
    public static final Item f_42383_ = register("iron_sword", new Item(new Item.Properties().m_41487_(1)));
    /** LEATHER_CHESTPLATE */
    public static final Item f_42408_ = register("leather_chestplate", new DyeableArmorItem(new Item.Properties().m_41487_(1)));
    /** WRITTEN_BOOK */
    public static final Item f_42615_ = register("written_book", new Item(new Item.Properties().m_41487_(16)));

    private Items() {}

    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(id, item);
        return item;
    }
}
