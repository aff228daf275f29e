/* Stand-in for MineColonies' IAssignsJob: a building module that takes citizens on for a job. */
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.HiringMode;

public interface IAssignsJob extends IBuildingModule {
    boolean assignCitizen(ICitizenData citizen);

    boolean hasAssignedCitizen(ICitizenData citizen);

    boolean isFull();

    boolean removeCitizen(ICitizenData citizen);

    void setHiringMode(HiringMode mode);
}
