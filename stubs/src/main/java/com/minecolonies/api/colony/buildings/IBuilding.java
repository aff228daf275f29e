/* Stand-in for MineColonies' IBuilding: a colony building's hut, level, blueprint, ground, staff and modules. */
package com.minecolonies.api.colony.buildings;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.tileentities.AbstractTileEntityColonyBuilding;
import com.ldtteam.structurize.blueprints.v1.Blueprint;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Tuple;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public interface IBuilding {
    <R extends IDeliverable> IToken<?> createRequest(R requested, boolean async);

    void destroy();

    List<ICitizenData> getAllAssignedCitizen();

    String getBlueprintPath();

    int getBuildingLevel();

    <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side);

    IColony getColony();

    Tuple<BlockPos, BlockPos> getCorners();

    int getMaxBuildingLevel();

    IBuildingModule getModule(BuildingEntry.ModuleProducer<?, ?> producer);

    <T> T getModule(Class<T> type, Predicate<T> which);

    BlockPos getParent();

    BlockPos getPosition();

    int getRotation();

    String getSchematicName();

    String getStructurePack();

    AbstractTileEntityColonyBuilding getTileEntity();

    boolean hasParent();

    boolean isDeconstructed();

    boolean isMirrored();

    void markDirty();

    void onUpgradeComplete(Blueprint blueprint, int level);

    void requestUpgrade(Player player, BlockPos builder);

    void setBlueprintPath(String path);

    void setBuildingLevel(int level);

    void setCorners(BlockPos a, BlockPos b);

    void setIsMirrored(boolean mirrored);

    void setStructurePack(String pack);
}
