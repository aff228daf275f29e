/*
 * Keeps an in-memory map from UUID string to the time of its last stamp, filled once from a JSON
 * file under the world's data folder and rewritten in full after every change. load builds the
 * cache and reads the file; stamp and forget change the map and save it; recent asks whether a
 * stamp is young enough. The three instance methods are synchronized, so a map change and the file
 * write that follows it run under one lock.
 */
package xyz.fennerix.auren.gate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.util.AtomicFiles;

/**
 * The UUIDs the site confirmed, persisted: uuid -> the epoch-millis of the
 * last stamp. When the site does not answer, only uuids stamped within the
 * cache window are let in. Stored as one JSON map in
 * world/data/auren_gate.json.
 */
final class GateCache {
    private static final Gson GSON = new Gson();
    private final Path file;
    private final Map<String, Long> seen = new HashMap<>();  // uuid -> epoch ms

    private GateCache(Path file) {
        this.file = file;
    }

    static GateCache load(Path worldRoot) {
        GateCache cache = new GateCache(worldRoot.resolve("data").resolve("auren_gate.json"));
        if (Files.exists(cache.file)) {
            try (Reader r = Files.newBufferedReader(cache.file, StandardCharsets.UTF_8)) {
                // Gson gives null for empty input, which leaves the map empty; a malformed file
                // throws instead and is caught below.
                Map<String, Long> m = GSON.fromJson(r, new TypeToken<Map<String, Long>>() {}.getType());
                if (m != null) cache.seen.putAll(m);
            } catch (IOException | RuntimeException e) {
                AurenMod.LOG.warn("Auren gate: {} unreadable ({}); starting empty",
                    cache.file, e.toString());
            }
        }
        return cache;
    }

    synchronized void stamp(UUID id) {
        seen.put(id.toString(), System.currentTimeMillis());
        save();
    }

    synchronized void forget(UUID id) {
        // The file is saved only when a stamp was actually removed, so forgetting an unknown uuid
        // never writes.
        if (seen.remove(id.toString()) != null) save();
    }

    synchronized boolean recent(UUID id, int hours) {
        Long at = seen.get(id.toString());
        // The window is inclusive, and hours is widened to long before multiplying: at 720 hours
        // the product is 2,592,000,000 ms, which is past the int range.
        return at != null
            && System.currentTimeMillis() - at <= (long) hours * 3_600_000L;
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            // The whole map is serialized on each save. A failed write is only logged, and the
            // stamp stays in memory to be written with the next change.
            String json = GSON.toJson(seen);
            AtomicFiles.write(file, out -> out.write(json.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            AurenMod.LOG.warn("Auren gate: could not write {}: {}", file, e.toString());
        }
    }
}
