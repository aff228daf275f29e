/* Stand-in for MineColonies' JobEntry: a kind of job, by its registry key. */
package com.minecolonies.api.colony.jobs.registry;

import net.minecraft.resources.ResourceLocation;

public class JobEntry {
    private final ResourceLocation key;

    public JobEntry(ResourceLocation key) { this.key = key; }

    public ResourceLocation getKey() { return key; }
}
