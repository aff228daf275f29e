/* Stand-in for MineColonies' IJob: a citizen's job, known by its registry entry. */
package com.minecolonies.api.colony.jobs;

import com.minecolonies.api.colony.jobs.registry.JobEntry;

public interface IJob<AI> {
    JobEntry getJobRegistryEntry();
}
