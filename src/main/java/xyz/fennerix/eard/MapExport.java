/*
 * Builds a JSON picture of the land and writes it to data/auren_eard_map.json under the world
 * folder whenever the map option is on. Lines come from AurenApi with their kind and pumped flag.
 * Pumps merge standing siphons from AurenApi with broken mend sites from saved data, told apart by
 * a state field. Seals without both coordinates are left out, and the mending score sits at the
 * top level. The text goes to a temporary file that is then moved over the target, so a reader
 * sees either the old file or the new one whole.
 */
package xyz.fennerix.eard;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import xyz.fennerix.auren.api.AurenApi;

/** Writes the land's state to the world's data folder: which lines are pumped, where the pumps stand
 *  and which are broken, where seals are set, and the mending score. Atomic (tmp + move). */
final class MapExport {
    private MapExport() {}

    static void write(MinecraftServer server) {
        // Returns before any data is read, so an existing file is left exactly as it was.
        if (!EardConfig.MAP.get()) return;
        var data = EardData.get(server);
        JsonObject root = new JsonObject();

        JsonArray lines = new JsonArray();
        for (String name : AurenApi.lineNames()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            // A line with no entry in Land.kinds is written as "folk".
            o.addProperty("kind", Land.kinds.getOrDefault(name, "folk"));
            o.addProperty("pumped", Land.isPumped(name));
            lines.add(o);
        }
        root.add("lines", lines);

        JsonArray pumps = new JsonArray();
        // Only the two horizontal coordinates are written, so two pumps stacked at the same x and
        // z appear twice with the same place.
        AurenApi.siphons(server).forEach((pos, line) -> {
            JsonObject o = new JsonObject();
            o.addProperty("x", pos.m_123341_());
            o.addProperty("z", pos.m_123343_());
            o.addProperty("line", line);
            o.addProperty("state", "standing");
            pumps.add(o);
        });
        // Sites are read straight from data.mends without checking untilEpochSecond, so an expired
        // site stays on the map until Mending.refresh removes it; a site opened with no line
        // carries an empty line.
        for (EardData.MendSite m : data.mends) {
            JsonObject o = new JsonObject();
            o.addProperty("x", m.pos.m_123341_());
            o.addProperty("z", m.pos.m_123343_());
            o.addProperty("line", m.line);
            o.addProperty("state", "broken");
            pumps.add(o);
        }
        root.add("pumps", pumps);

        JsonArray seals = new JsonArray();
        for (Land.Seal s : Land.seals.values()) {
            if (s.x == null || s.z == null) continue; // no recorded place, nothing to map
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("name", s.name);
            o.addProperty("x", s.x);
            o.addProperty("z", s.z);
            // houses that found it, comma-separated; empty until one is recorded
            o.addProperty("found_by", data.sealFound.getOrDefault(s.id, ""));
            seals.add(o);
        }
        root.add("seals", seals);

        root.addProperty("mending_score", data.mendingScore);

        try {
            Path file = server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("auren_eard_map.json");
            // The temporary file sits beside the target in the same folder, which lets the atomic
            // move stay on one file system.
            Path tmp = file.resolveSibling("auren_eard_map.json.tmp");
            Files.writeString(tmp, new Gson().toJson(root), StandardCharsets.UTF_8);
            // If the file system cannot move atomically, Files.move throws an IOException and the
            // old map stays in place.
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The failure is only logged and not rethrown, so the caller carries on and the
            // temporary file may be left behind.
            AurenEard.LOG.warn("Auren Eard: the map file could not be written: {}", e.toString());
        }
    }
}
