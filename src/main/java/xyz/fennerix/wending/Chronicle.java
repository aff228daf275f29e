/*
 * Keeps two append-only files in the world folder. One is a JSON-lines chronicle of character
 * events, where a failed write is only logged. The other is an audit log, where a failed write
 * makes the caller fail by throwing.
 */
package xyz.fennerix.wending;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

// Chronicle events are appended as JSON lines to an outbox file in the world folder.
public final class Chronicle {

    public static java.nio.file.Path outbox(MinecraftServer server) {
        return server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
            .resolve("wending-chronicle.jsonl");
    }

    public static void event(MinecraftServer server, String type, String character, Map<String, String> more) {
        if (!Config.on("chronicle") || character == null) {
            return;
        }
        JsonObject j = new JsonObject();
        j.addProperty("at", java.time.Instant.now().toString());
        j.addProperty("type", type);
        j.addProperty("character", character);
        // Extras are added after the fixed fields, so an extra keyed at, type or character
        // replaces that field.
        more.forEach(j::addProperty);
        try {
            // Gson's compact form escapes newlines inside strings, so each event stays on one
            // line.
            Files.writeString(outbox(server), j + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Wending.LOG.error("[Wending] Chronicle outbox not written: {}", j, e);
        }
    }

    // Appends a line to the local audit log; a failed write aborts the caller's change.
    public static void audit(MinecraftServer server, String line) {
        java.nio.file.Path log = server.m_129843_(net.minecraft.world.level.storage.LevelResource
            .f_78182_).resolve("wending-audit.log");
        try {
            // Line breaks and tabs are flattened so each audit entry is one line. SYNC makes the
            // write reach storage before the call returns.
            Files.writeString(log,
                java.time.Instant.now() + " " + line.replaceAll("[\\r\\n\\t]", " ") + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.SYNC);
        } catch (IOException e) {
            // The IOException is swapped for a fixed message, matching the
            // IllegalArgumentException rejections used elsewhere.
            throw new IllegalArgumentException("Audit could not be written; nothing was changed.");
        }
    }

    private Chronicle() {
    }
}
