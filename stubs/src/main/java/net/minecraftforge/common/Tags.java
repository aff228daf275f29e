/* Stand-in for Forge's Tags: the forge: block tags the mods test against, with Forge's members of them that the host has. */
package net.minecraftforge.common;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {}

    public static final class Blocks {
        public static final TagKey<Block> ORES = BlockTags.create(new ResourceLocation("forge", "ores"))
                .builtin("coal_ore", "deepslate_coal_ore", "deepslate_lapis_ore", "diamond_ore");
        public static final TagKey<Block> STONE = BlockTags.create(new ResourceLocation("forge", "stone"));

        private Blocks() {}
    }
}
