/*
 * Keeps one JSON document per UUID as <id>.json in a folder, so a later write for the same id
 * replaces the earlier one, and read returns the latest document or null when none exists.
 */
package xyz.fennerix.trains;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

final class ControlJournal {
    private final Path folder;

    ControlJournal(Path folder) {
        this.folder = folder;
    }

    JsonObject read(UUID id) throws IOException {
        Path file = folder.resolve(id + ".json");
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null;
    }

    // Writes to a temporary file, then atomically replaces the entry and syncs the folder
    void write(UUID id, JsonObject value) throws IOException {
        Files.createDirectories(folder);
        Path temporary = folder.resolve(id + ".part");
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer buffer = ByteBuffer.wrap(value.toString().getBytes(StandardCharsets.UTF_8));
            while (buffer.hasRemaining()) channel.write(buffer);
            // The data is forced to disk before the rename, so the .json name only ever lands on
            // fully written content.
            channel.force(true);
        }
        Files.move(temporary, folder.resolve(id + ".json"), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        // Forcing the folder itself persists the rename; a .part file left by a failed write is
        // truncated and reused by the next write for that id.
        try (FileChannel directory = FileChannel.open(folder, StandardOpenOption.READ)) { directory.force(true); }
    }
}
