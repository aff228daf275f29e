/* Stand-in for Minecraft's LootContextParams (1.20.1, SRG names): the loot-roll parameters the mods read. */
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    /** THIS_ENTITY: the entity the loot is rolled for (a block's breaker). */
    public static final LootContextParam<Entity> f_81455_ = new LootContextParam<>("this_entity");
    /** ORIGIN: where the loot is rolled. */
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>("origin");
    /** BLOCK_STATE: the block broken, when a block's loot is rolled. */
    public static final LootContextParam<BlockState> f_81461_ = new LootContextParam<>("block_state");
    /** TOOL: the item the block is broken with. */
    public static final LootContextParam<ItemStack> f_81463_ = new LootContextParam<>("tool");

    private LootContextParams() {}
}
