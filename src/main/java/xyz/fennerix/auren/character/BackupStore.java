/*
 * Writes, lists, prunes and reads per-switch character snapshots as compressed NBT files in a
 * per-player directory under the world folder. write picks an unused name built from the epoch,
 * list recognises files by that name pattern and orders them oldest first, and prune relies on
 * that order to delete from the front.
 */
package xyz.fennerix.auren.character;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.util.AtomicFiles;

/**
 * The per-switch snapshots, one compressed {@code .nbt} each, under
 * {@code world/auren/backups/<uuid>/}.
 *
 * File names are {@code <epoch>-<characterId>[-<n>].nbt}.
 */
public final class BackupStore {
    private BackupStore() {}

    /**
     * Group 1 is the epoch, group 2 the id (lazy), group 3 the optional sequence: 100-ash-2.nbt
     * gives 100, ash and 2, so an id ending in -digits parses the same way.
     */
    private static final Pattern NAME = Pattern.compile("(\\d+)-(.+?)(?:-(\\d+))?\\.nbt");

    public static Path directory(MinecraftServer server, UUID player) {
        return server.m_129843_(LevelResource.f_78182_).normalize()
                .resolve("auren").resolve("backups").resolve(player.toString());
    }

    /** Writes a snapshot under a name no existing backup uses, and returns its path. */
    public static Path write(MinecraftServer server, UUID player, String characterId,
                             CompoundTag snapshot, long epoch) throws IOException {
        Path dir = directory(server, player);
        Files.createDirectories(dir);
        Path target = dir.resolve(epoch + "-" + characterId + ".nbt");
        // Never overwrite: on a name clash, add a sequence number.
        int n = 1;
        while (Files.exists(target)) {
            target = dir.resolve(epoch + "-" + characterId + "-" + n + ".nbt");
            n++;
        }
        AtomicFiles.write(target, out -> NbtIo.m_128947_(snapshot, out));
        return target;
    }

    /** Oldest first. */
    public static List<Path> list(MinecraftServer server, UUID player) {
        Path dir = directory(server, player);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files
                    .filter(p -> NAME.matcher(p.getFileName().toString()).matches())
                    // Ties on the epoch are broken by sequence number, then by name.
                    .sorted(Comparator.comparingLong(BackupStore::epochOf)
                            .thenComparingInt(BackupStore::sequenceOf)
                            .thenComparing(p -> p.getFileName().toString()))
                    .toList();
        } catch (IOException e) {
            AurenMod.LOG.warn("Auren: could not list backups in {}", dir, e);
            return List.of();
        }
    }

    /** Keep the newest {@code keep}, at least one. Oldest first means dropping from the front. */
    public static void prune(MinecraftServer server, UUID player, int keep) {
        List<Path> all = new ArrayList<>(list(server, player));
        // A keep below 1 counts as 1; with 5 backups and keep 3, excess is 2 and the two oldest
        // go, while a negative excess deletes nothing.
        int excess = all.size() - Math.max(1, keep);
        for (int i = 0; i < excess; i++) {
            try {
                Files.deleteIfExists(all.get(i));
            } catch (IOException e) {
                // A failed delete is logged and the loop moves on, so one stuck file does not stop
                // the rest.
                AurenMod.LOG.warn("Auren: could not prune backup {}", all.get(i), e);
            }
        }
    }

    public static CompoundTag read(Path file) throws IOException {
        return NbtIo.m_128937_(file.toFile());
    }

    private static long epochOf(Path p) {
        Matcher m = NAME.matcher(p.getFileName().toString());
        return m.matches() ? Long.parseLong(m.group(1)) : 0L;
    }

    private static int sequenceOf(Path p) {
        Matcher m = NAME.matcher(p.getFileName().toString());
        // A name without a suffix counts as 0, so 100-ash.nbt sorts before 100-ash-1.nbt.
        return m.matches() && m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
    }
}
