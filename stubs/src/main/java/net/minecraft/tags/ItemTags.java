/* Stand-in for Minecraft's ItemTags (1.20.1, SRG names) with Forge's create: named item tags. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Builtin members are a subset: SMALL_FLOWERS and FLOWERS hold only dandelion and poppy here,
 * where the game's tags hold every small flower.
 */
public final class ItemTags {
    /** SMALL_FLOWERS */
    public static final TagKey<Item> f_13145_ = create(new ResourceLocation("small_flowers")).builtin("dandelion", "poppy");
    /** FLOWERS */
    public static final TagKey<Item> f_13149_ = create(new ResourceLocation("flowers")).builtin("dandelion", "poppy");

    /** FISHES */
    public static final TagKey<Item> f_13156_ = create(new ResourceLocation("fishes")).builtin("cod", "salmon", "tropical_fish", "pufferfish");

    private ItemTags() {}

    public static TagKey<Item> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256913_, id); }

    /** COALS */
    public static final TagKey<Item> f_13181_ = create(new ResourceLocation("coals")).builtin("coal", "charcoal");

    /** CANDLES */
    public static final TagKey<Item> f_144319_ = create(new ResourceLocation("candles")).builtin("candle");
}
