/*
 * Appends Otherworld audit entries to a log file, one entry per line, each prefixed with the
 * current Instant in ISO form. The file and its directory are created on first use.
 */
package xyz.fennerix.auren.otherworld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import net.minecraft.server.MinecraftServer;

import xyz.fennerix.auren.AurenMod;

/**
 * Appends timestamped, single-line entries to logs/auren-otherworld-audit.log in the
 * server directory.
 */
public final class AurenAudit {
    private AurenAudit() {}

    /**
     * Synchronized, so two calls never interleave their text in the file.
     */
    public static synchronized void line(MinecraftServer server, String text) {
        try {
            Path file = server.m_6237_().toPath().resolve("logs").resolve("auren-otherworld-audit.log");
            Files.createDirectories(file.getParent());
            Files.writeString(file, Instant.now() + " " + text.replace('\n', ' ') + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write only produces a warning; callers never see the exception.
            AurenMod.LOG.warn("Auren: could not write the Otherworld audit log: {}", e.toString());
        }
    }
}
