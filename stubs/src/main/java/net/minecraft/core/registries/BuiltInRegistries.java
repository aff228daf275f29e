/* Stand-in for Minecraft's BuiltInRegistries (1.20.1, SRG names): the same registries Forge fills, seen as vanilla registries. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = (Registry<Block>) ForgeRegistries.BLOCKS;
    /** VILLAGER_PROFESSION */
    public static final Registry<net.minecraft.world.entity.npc.VillagerProfession> f_256735_ = (Registry<net.minecraft.world.entity.npc.VillagerProfession>) ForgeRegistries.VILLAGER_PROFESSIONS;
    /** ITEM */
    public static final Registry<Item> f_257033_ = (Registry<Item>) ForgeRegistries.ITEMS;

    private BuiltInRegistries() {}
}
