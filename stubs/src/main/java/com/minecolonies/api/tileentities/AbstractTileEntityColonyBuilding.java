/* Stand-in for MineColonies' AbstractTileEntityColonyBuilding: a hut's block entity, its style pack and its rack of items. */
package com.minecolonies.api.tileentities;

import com.ldtteam.structurize.storage.StructurePackMeta;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

public abstract class AbstractTileEntityColonyBuilding extends net.minecraft.world.level.block.entity.BlockEntity {
    /** The hut's own rack: 27 slots. */
    public final ItemStackHandler inventory = new ItemStackHandler(27);
    private String pack;

    public AbstractTileEntityColonyBuilding(BlockPos pos, BlockState state) {
        // BlockEntity gets a null type here, so getType() returns null, unlike a real hut's block
        // entity with its registered type.
        super(null, pos, state);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        return capability == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> inventory).cast() : LazyOptional.empty();
    }

    public String getStructurePack() { return pack; }

    public void setStructurePack(StructurePackMeta meta) { pack = meta == null ? null : meta.getName(); }
}
