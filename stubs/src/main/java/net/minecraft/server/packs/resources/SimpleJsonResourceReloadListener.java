/* Stand-in for Minecraft's SimpleJsonResourceReloadListener (1.20.1, SRG names): reads every JSON file under one folder of every namespace, keyed by namespace:path without the folder and the .json. */
package net.minecraft.server.packs.resources;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private final String directory;
    private final Gson gson;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** prepare: a file that cannot be read or parsed is left out, as the game does. */
    @Override
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : manager.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader in = e.getValue().m_215508_()) {
                out.put(id, gson.fromJson(in, JsonElement.class));
            } catch (Exception ex) {
                org.slf4j.LoggerFactory.getLogger("Host").error("Couldn't parse data file {} from {}", id, e.getKey(), ex);
            }
        }
        return out;
    }
}
