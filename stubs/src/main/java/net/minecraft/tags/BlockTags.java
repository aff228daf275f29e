/* Stand-in for Minecraft's BlockTags (1.20.1, SRG names): the block tags the mods name. */
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** CROPS */
    public static final TagKey<Block> f_13029_ = create("crops");
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create("leaves");
    /** SAND */
    public static final TagKey<Block> f_13061_ = create("sand");
    /** SNOW */
    public static final TagKey<Block> f_13073_ = create("snow");
    /** DIRT */
    public static final TagKey<Block> f_144274_ = create("dirt");

    private BlockTags() {}

    private static TagKey<Block> create(String id) {
        return TagKey.m_203882_(ResourceKey.m_135788_(new ResourceLocation("block")), new ResourceLocation(id));
    }
}
