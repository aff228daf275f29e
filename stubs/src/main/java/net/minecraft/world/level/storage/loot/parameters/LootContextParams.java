/* Stand-in for Minecraft's LootContextParams (1.20.1, SRG names): the loot-roll parameters the mods read. */
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.level.block.state.BlockState;

public final class LootContextParams {
    /** BLOCK_STATE: the block broken, when a block's loot is rolled. */
    public static final LootContextParam<BlockState> f_81461_ = new LootContextParam<>("block_state");

    private LootContextParams() {}
}
