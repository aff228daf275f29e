/* Stand-in for Minecraft's ProfilerFiller (1.20.1, SRG names): the profiler; the stand-in keeps no timings. */
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** InactiveProfiler.INSTANCE */
    ProfilerFiller f_18554_ = new ProfilerFiller() {};
}
