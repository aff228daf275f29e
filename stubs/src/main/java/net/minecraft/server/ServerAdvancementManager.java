/* Stand-in for Minecraft's ServerAdvancementManager (1.20.1, SRG names): the advancements read from data/<ns>/advancements/**.json, with their criteria. */
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, Advancement> advancements = Map.of();

    public ServerAdvancementManager() { super(new Gson(), "advancements"); }

    /** getAdvancement */
    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }

    /** apply */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, Advancement> next = new HashMap<>();
        files.forEach((id, json) -> {
            // Keeps only the criterion names; Minecraft also reads parent, display and rewards,
            // and rejects a file lacking criteria, which here gets none.
            var criteria = json.getAsJsonObject().has("criteria") ? json.getAsJsonObject().getAsJsonObject("criteria").keySet() : java.util.Set.<String>of();
            next.put(id, new Advancement(id, java.util.Set.copyOf(criteria)));
        });
        advancements = Map.copyOf(next);
    }
}
