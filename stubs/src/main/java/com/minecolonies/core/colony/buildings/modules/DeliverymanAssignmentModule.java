/* Stand-in for MineColonies' DeliverymanAssignmentModule: the couriers a courier hut employs, one a level. */
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.HiringMode;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.IAssignsJob;

import java.util.ArrayList;
import java.util.List;

public class DeliverymanAssignmentModule implements IAssignsJob {
    public final List<ICitizenData> assigned = new ArrayList<>();
    private IBuilding building;
    public HiringMode hiringMode = HiringMode.DEFAULT;

    public boolean assignCitizen(ICitizenData citizen) {
        if (isFull() || assigned.contains(citizen)) return false;
        assigned.add(citizen);
        return true;
    }

    public boolean hasAssignedCitizen(ICitizenData citizen) { return assigned.contains(citizen); }

    public boolean isFull() { return building != null && assigned.size() >= Math.max(1, building.getBuildingLevel()); }

    public boolean removeCitizen(ICitizenData citizen) { return assigned.remove(citizen); }

    public void setBuilding(IBuilding building) { this.building = building; }

    public void setHiringMode(HiringMode mode) { hiringMode = mode; }
}
