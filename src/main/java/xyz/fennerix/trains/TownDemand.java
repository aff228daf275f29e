/*
 * Supplies the town demand section of the railway snapshot. When both auren_villagers and
 * minecolonies are loaded, it reflectively calls a static snapshot(ServerLevel) method and
 * converts the result to JSON with Gson. Real results and unavailable placeholders alike are
 * cached for 30 seconds and returned as deep copies, so callers cannot change the cache. The
 * reflective lookup is tried once per reset.
 */
package xyz.fennerix.trains;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.server.ServerLifecycleHooks;

final class TownDemand {
    private static final Gson JSON = new Gson();
    private static JsonElement last;
    private static long sampled;
    private static Method adapter;
    private static boolean checked;

    static JsonElement snapshot() {
        long now = System.currentTimeMillis();
        // For example, after sampling at time 0, a call at 29,999 ms gets the cached copy and a
        // call at 30,000 ms samples again.
        if (last != null && now - sampled < 30_000) return last.deepCopy();
        // Updated before the attempt, so failures are cached for 30 seconds too.
        sampled = now;
        try {
            if (!ModList.get().isLoaded("auren_villagers")
                    || !ModList.get().isLoaded("minecolonies"))
                return unavailable("Native colony demand integration not installed");
            if (!checked) {
                // Set before the lookup. After a failed lookup adapter stays null, and every later
                // call returns the upgrade placeholder until reset.
                checked = true;
                try {
                    adapter = Class.forName("xyz.fennerix.villagers.steward.FreightDemand")
                            .getMethod("snapshot", ServerLevel.class);
                } catch (ReflectiveOperationException ignored) {
                    return unavailable("Colony adapter upgrade required");
                }
            }
            if (adapter == null) return unavailable("Colony adapter upgrade required");
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return unavailable("Server unavailable");
            // server.m_129783_() is passed as the ServerLevel argument.
            last = JSON.toJsonTree(adapter.invoke(null, server.m_129783_()));
            // A result over 262,144 characters is replaced by a placeholder, which also takes over
            // the cache.
            if (last.toString().length() > 262_144)
                return unavailable("Native demand exceeds the reporting limit; reduce reporting scope");
            return last.deepCopy();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return unavailable("Native colony demand unavailable");
        }
    }

    /**
     * The placeholder keeps the same towns key with an empty array, and it is stored in last so it
     * is cached like a real result.
     */
    private static JsonElement unavailable(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", message);
        o.add("towns", new JsonArray());
        last = o;
        return o.deepCopy();
    }

    /**
     * RailwayControl.start calls this, so each server run samples afresh and retries the adapter
     * lookup.
     */
    static void reset() {
        last = null;
        sampled = 0;
        adapter = null;
        checked = false;
    }
}
