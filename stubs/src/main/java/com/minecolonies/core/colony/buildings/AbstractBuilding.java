/* Stand-in for MineColonies' AbstractBuilding: a colony building with its staff, modules, requests and upgrade orders. */
package com.minecolonies.core.colony.buildings;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.BuildingEntry;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.api.tileentities.AbstractTileEntityColonyBuilding;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class AbstractBuilding extends AbstractSchematicProvider implements IBuilding {
    public final List<ICitizenData> assigned = new ArrayList<>();
    private final Colony colony;
    /** Times markDirty was called. */
    public int dirty;
    public final Map<String, IBuildingModule> modules = new LinkedHashMap<>();

    protected AbstractBuilding(Colony colony, BlockPos pos) {
        super(pos);
        this.colony = colony;
    }

    protected void addModule(BuildingEntry.ModuleProducer<?, ?> producer) { modules.put(producer.key, producer.make.get()); }

    /**
     * The async flag is ignored here; only the hut position, the request and, for a Stack, its
     * single display stack are recorded.
     */
    public <R extends IDeliverable> IToken<?> createRequest(R requested, boolean async) {
        List<ItemStack> shown = requested instanceof Stack s ? List.of(s.getStack()) : List.of();
        return colony.requests.create(getPosition(), requested, shown);
    }

    /** Takes the building off the colony's roll. */
    public void destroy() { colony.buildings.all.remove(getPosition()); }

    public List<ICitizenData> getAllAssignedCitizen() { return assigned; }

    /** The hut's own capabilities (its rack of items), or none while the hut has no block entity. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        AbstractTileEntityColonyBuilding t = getTileEntity();
        return t == null ? LazyOptional.empty() : t.getCapability(capability, side);
    }

    public IColony getColony() { return colony; }

    public int getMaxBuildingLevel() { return 5; }

    public IBuildingModule getModule(BuildingEntry.ModuleProducer<?, ?> producer) { return modules.get(producer.key); }

    public <T> T getModule(Class<T> type, Predicate<T> which) {
        for (IBuildingModule m : modules.values()) if (type.isInstance(m) && which.test(type.cast(m))) return type.cast(m);
        return null;
    }

    public AbstractTileEntityColonyBuilding getTileEntity() {
        return colony.getWorld().m_7702_(getPosition()) instanceof AbstractTileEntityColonyBuilding t ? t : null;
    }

    /**
     * Only counts calls in this stub, whereas MineColonies marks the building to be saved and sent
     * to clients.
     */
    public void markDirty() { dirty++; }

    /** The building now stands at the level; with a blueprint, its ground is the blueprint's box. */
    public void onUpgradeComplete(Blueprint blueprint, int level) {
        if (blueprint == null) return;
        BlockPos off = blueprint.getPrimaryBlockOffset();
        BlockPos a = getPosition().m_7918_(-off.m_123341_(), -off.m_123342_(), -off.m_123343_());
        setCorners(a, a.m_7918_(blueprint.getSizeX() - 1, blueprint.getSizeY() - 1, blueprint.getSizeZ() - 1));
    }

    /** Orders the building raised a level, claimed by the builder's hut if one is named. */
    public void requestUpgrade(Player player, BlockPos builder) {
        WorkOrderBuilding order = WorkOrderBuilding.create(WorkOrderType.UPGRADE, this);
        if (builder != null && !builder.equals(getPosition())) order.setClaimedBy(builder);
        colony.getWorkManager().addWorkOrder(order, false);
    }
}
