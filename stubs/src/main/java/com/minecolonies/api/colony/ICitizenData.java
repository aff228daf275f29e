/* Stand-in for MineColonies' ICitizenData: a citizen's job, work building and health. */
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.IJob;

public interface ICitizenData {
    ICitizenDiseaseHandler getCitizenDiseaseHandler();

    IJob<?> getJob();

    IBuilding getWorkBuilding();

    void setJob(IJob<?> job);

    /** Stand-in for MineColonies' ICitizenDiseaseHandler: whether the citizen is sick, and its cure. */
    interface ICitizenDiseaseHandler {
        void cure();

        boolean isSick();
    }
}
