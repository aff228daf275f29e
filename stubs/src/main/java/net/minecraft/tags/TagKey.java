/* Stand-in for Minecraft's TagKey (1.20.1, SRG names): a named tag of one registry; its members are read from the class path's data/<ns>/tags/<registry>s/<path>.json files. */
package net.minecraft.tags;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> f_203867_, ResourceLocation f_203868_) {
    private static final Map<String, Set<ResourceLocation>> BUILTIN = new ConcurrentHashMap<>();
    private static final Map<String, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    /** create */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return new TagKey<>(registry, id);
    }

    /** The host's vanilla members of a vanilla tag (there is no vanilla data pack), by id. */
    public TagKey<T> builtin(String... ids) {
        Set<ResourceLocation> set = BUILTIN.computeIfAbsent(f_203867_.m_135782_().m_135815_() + " " + f_203868_, k -> new HashSet<>());
        for (String id : ids) set.add(new ResourceLocation(id));
        return this;
    }

    /** Whether the registry entry with this id is in the tag (tags named with # inside are followed). */
    public boolean contains(ResourceLocation id) {
        return id != null && members(f_203867_.m_135782_().m_135815_(), f_203868_).contains(id);
    }

    private static Set<ResourceLocation> members(String registry, ResourceLocation tag) {
        String key = registry + " " + tag;
        Set<ResourceLocation> known = MEMBERS.get(key);
        if (known != null) return known;
        MEMBERS.put(key, Collections.emptySet()); // a tag that names itself ends here
        Set<ResourceLocation> out = new HashSet<>(BUILTIN.getOrDefault(key, Set.of()));
        String path = "data/" + tag.m_135827_() + "/tags/" + registry + "s/" + tag.m_135815_() + ".json";
        try (InputStream in = TagKey.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : json.getAsJsonArray("values")) {
                    String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                    if (v.startsWith("#")) out.addAll(members(registry, new ResourceLocation(v.substring(1))));
                    else out.add(new ResourceLocation(v));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        MEMBERS.put(key, out);
        return out;
    }
}
