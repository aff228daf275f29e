package xyz.fennerix.storms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;

import net.minecraft.server.level.ServerPlayer;

/** Test helper: a game folder with config files written before the start, and what a player is told. */
final class Boot {
    private Boot() {}

    /** A temporary game folder whose config/ holds the given files (name, TOML text, name, text...). */
    static Path gameDir(String... files) throws IOException {
        Path dir = Files.createTempDirectory("storms");
        Files.createDirectories(dir.resolve("config"));
        for (int i = 0; i + 1 < files.length; i += 2) Files.writeString(dir.resolve("config").resolve(files[i]), files[i + 1]);
        return dir;
    }

    /** The messages a line typed by the player brings back. */
    static String said(ServerPlayer p, String line) {
        int before = Host.messages(p).size();
        Host.type(p, line);
        List<String> all = Host.messages(p);
        return String.join("\n", all.subList(before, all.size()));
    }
}
