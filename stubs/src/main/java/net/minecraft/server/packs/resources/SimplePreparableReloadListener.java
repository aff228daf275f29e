/* Stand-in for Minecraft's SimplePreparableReloadListener (1.20.1, SRG names): prepare a value from the resources, then apply it. */
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    /** prepare */
    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);

    /** apply */
    protected abstract void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        m_5787_(m_5944_(manager, ProfilerFiller.f_18554_), manager, ProfilerFiller.f_18554_);
    }
}
