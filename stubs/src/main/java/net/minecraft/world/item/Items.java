/* Stand-in for Minecraft's Items (1.20.1, SRG names): the vanilla items the mods name, registered under their ids. */
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    /** TORCH */
    public static final Item f_42000_ = register("torch", new Item(new Item.Properties()));
    /** FLINT_AND_STEEL */
    public static final Item f_42409_ = register("flint_and_steel", new Item(new Item.Properties().m_41487_(1)));
    /** OAK_BOAT */
    public static final Item f_42453_ = register("oak_boat", new Item(new Item.Properties().m_41487_(1)));
    /** FIRE_CHARGE */
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));

    private Items() {}

    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(id, item);
        return item;
    }
}
