/* Stand-in for Forge's FMLPaths: the game folder (the system property auren.gamedir, else the working folder) and config/ under it. */
package net.minecraftforge.fml.loading;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    CONFIGDIR("config"), GAMEDIR("");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** The folder, created on first use. */
    public Path get() {
        Path game = Paths.get(System.getProperty("auren.gamedir", ".")).toAbsolutePath().normalize();
        Path p = relative.isEmpty() ? game : game.resolve(relative);
        try { Files.createDirectories(p); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        return p;
    }
}
