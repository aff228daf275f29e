/* Stand-in for Minecraft's ResourceManager (1.20.1, SRG names): the files of the loaded packs, found by location. */
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** getResource */
    Optional<Resource> m_213713_(ResourceLocation id);

    /** listResources: every file under the folder, in every namespace, whose location passes the filter. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);
}
