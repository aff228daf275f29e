/* Stand-in for Create's BlockHelper (the villagers mixin targets it): breaks a block on behalf of a machine or player, leaving air. */
package com.simibubi.create.foundation.utility;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class BlockHelper {
    public static void destroyBlockAs(Level level, BlockPos pos, Player player, ItemStack usedTool, float effectChance,
                                      Consumer<ItemStack> droppedItemCallback) {
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
}
