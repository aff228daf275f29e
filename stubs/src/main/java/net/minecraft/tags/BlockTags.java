/* Stand-in for Minecraft's BlockTags (1.20.1, SRG names) with Forge's create: named block tags. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create(new ResourceLocation("leaves"));
    /** LOGS */
    public static final TagKey<Block> f_13106_ = create(new ResourceLocation("logs"));

    private BlockTags() {}

    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256747_, id); }
}
