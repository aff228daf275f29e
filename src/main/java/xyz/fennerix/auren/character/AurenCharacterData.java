/*
 * Keeps per-player character state as world saved data: stored snapshots by character id, the
 * active character and its identity, the last switch time and a pending restore. get loads it once
 * through the server's data storage, load turns the NBT into five maps keyed by player UUID, the
 * setters change them and mark the store dirty, and m_7176_ writes them back under a
 * schemaVersion. A file that exists but will not read, or that carries a newer schema, puts the
 * store into a degraded state. In that state it stays empty, saveNow throws and the periodic save
 * does nothing, so the file is never overwritten.
 */
package xyz.fennerix.auren.character;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.util.AtomicFiles;

/**
 * What auren-link saves about players' characters, held under
 * {@code world/data/auren_characters.dat}.
 */
public final class AurenCharacterData extends SavedData {
    /**
     * Serves both as the storage key and as the file stem in dataFile; the two must match, or
     * saveNow writes a different file than the one loaded.
     */
    public static final String NAME = "auren_characters";

    /** The newest layout this class reads and writes. */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Character id to snapshot, per player; inner maps keep insertion order and are never left
     * empty, since load and removeSnapshot both drop empty ones.
     */
    private final Map<UUID, Map<String, CompoundTag>> snapshots = new HashMap<>();
    private final Map<UUID, String> activeCharacterId = new HashMap<>();
    private final Map<UUID, Long> lastSwitchEpochSeconds = new HashMap<>();
    /** Identity of the active character, per player. */
    private final Map<UUID, CompoundTag> activeIdentity = new HashMap<>();
    /** Character waiting to be restored, per player. */
    private final Map<UUID, String> pendingRestore = new HashMap<>();

    /** Where {@link #saveNow} writes; set by {@link #get}. */
    @Nullable
    private Path file;

    /**
     * The file exists and would not read. While this is set the store is
     * empty and is never written, so the damaged file stays as it is.
     */
    private boolean degraded;
    /**
     * Set only together with degraded, and null while the store is readable.
     */
    @Nullable
    private String degradedReason;

    private AurenCharacterData() {}

    /**
     * The storage calls load when it read the file and fresh otherwise, then keeps the instance,
     * so later calls return the same store.
     */
    public static AurenCharacterData get(MinecraftServer server) {
        Path path = dataFile(server);
        AurenCharacterData data = server.m_129783_().m_8895_().m_164861_(
                tag -> load(tag, path),
                () -> fresh(path),
                NAME);
        // Not in the constructor: the factories do not pass a file.
        data.file = path;
        return data;
    }

    private static Path dataFile(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).normalize()
                .resolve("data").resolve(NAME + ".dat");
    }

    /**
     * Nothing was loaded: either the file is absent, or it exists and could
     * not be read, in which case the store is degraded.
     */
    private static AurenCharacterData fresh(Path path) {
        AurenCharacterData data = new AurenCharacterData();
        // The existence check separates a first start (no file, healthy empty store) from a file
        // the storage failed to read (degraded).
        if (Files.exists(path)) {
            data.degrade("the file exists but could not be read (" + probe(path) + ")");
        }
        return data;
    }

    /**
     * A store that fails to parse is refused rather than read as a smaller
     * thing that works: do not write if you cannot parse.
     */
    private static AurenCharacterData load(CompoundTag tag, Path path) {
        AurenCharacterData data = new AurenCharacterData();
        try {
            // An absent schemaVersion reads as 0 and is accepted as an older layout; only a higher
            // number is refused.
            int version = tag.m_128451_("schemaVersion");
            if (version > SCHEMA_VERSION) {
                // Refuse a newer schema rather than drop or rewrite its fields.
                data.degrade("it was written by a newer auren-link (schema "
                        + version + ")");
                return data;
            }
            CompoundTag players = tag.m_128469_("players");
            for (String key : players.m_128431_()) {
                // A key that is not a UUID throws here and degrades the whole store rather than
                // skipping that player.
                UUID player = UUID.fromString(key);
                CompoundTag p = players.m_128469_(key);
                CompoundTag saved = p.m_128469_("snapshots");
                Map<String, CompoundTag> byId = new LinkedHashMap<>();
                for (String id : saved.m_128431_()) {
                    byId.put(id, saved.m_128469_(id));
                }
                if (!byId.isEmpty()) {
                    data.snapshots.put(player, byId);
                }
                // 8 string, 4 long, 10 compound
                if (p.m_128425_("active", 8)) {
                    data.activeCharacterId.put(player, p.m_128461_("active"));
                }
                if (p.m_128425_("lastSwitch", 4)) {
                    data.lastSwitchEpochSeconds.put(player, p.m_128454_("lastSwitch"));
                }
                if (p.m_128425_("activeIdentity", 10)) {
                    data.activeIdentity.put(player, p.m_128469_("activeIdentity"));
                }
                if (p.m_128425_("pendingRestore", 8)) {
                    data.pendingRestore.put(player, p.m_128461_("pendingRestore"));
                }
            }
            AurenMod.LOG.info("Auren: character store loaded: {} player(s), {} saved snapshot(s)",
                    players.m_128440_(),
                    data.snapshots.values().stream().mapToInt(Map::size).sum());
        } catch (RuntimeException e) {
            AurenMod.LOG.error("Auren: character store at {} did not parse", path, e);
            // Keep nothing from a half-read file.
            data.snapshots.clear();
            data.activeCharacterId.clear();
            data.lastSwitchEpochSeconds.clear();
            data.activeIdentity.clear();
            data.pendingRestore.clear();
            // degrade does not clear the maps itself, so the clearing above must come first.
            data.degrade("its contents did not parse (" + e + ")");
        }
        return data;
    }

    /** What is wrong with an unreadable file, for the log. */
    private static String probe(Path path) {
        try {
            // Reads the file again only to describe the failure; every error becomes text, so
            // probe never throws.
            NbtIo.m_128937_(path.toFile());
            return "it reads as NBT, so the failure was in the data";
        } catch (IOException | RuntimeException e) {
            return e.toString();
        }
    }

    private void degrade(String reason) {
        // Nothing in this class resets the flag, so the store stays degraded for the life of this
        // instance.
        degraded = true;
        degradedReason = reason;
        AurenMod.LOG.error("************************************************************");
        AurenMod.LOG.error("* Auren: the character store is UNREADABLE: {}", reason);
        AurenMod.LOG.error("* Character switching is DISABLED and the store will not be");
        AurenMod.LOG.error("* written, so the damaged file stays exactly as it is.");
        AurenMod.LOG.error("* Stop the server and replace data/{}.dat from a backup;", NAME);
        AurenMod.LOG.error("* per-switch snapshots are also in world/auren/backups.");
        AurenMod.LOG.error("************************************************************");
    }

    /** Whether the file could not be read, so nothing may be written. */
    public boolean isDegraded() {
        return degraded;
    }

    @Nullable
    public String degradedReason() {
        return degradedReason;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // Written on every save, so a later load can refuse a newer layout.
        root.m_128405_("schemaVersion", SCHEMA_VERSION);
        CompoundTag players = new CompoundTag();
        // The players written are those in the snapshot, active, last-switch or pending-restore maps.
        Set<UUID> everyone = new HashSet<>(snapshots.keySet());
        everyone.addAll(activeCharacterId.keySet());
        everyone.addAll(lastSwitchEpochSeconds.keySet());
        everyone.addAll(pendingRestore.keySet());
        for (UUID player : everyone) {
            CompoundTag p = new CompoundTag();
            CompoundTag saved = new CompoundTag();
            // The snapshots compound is always written, empty when the player has none.
            snapshots.getOrDefault(player, Map.of()).forEach(saved::m_128365_);
            p.m_128365_("snapshots", saved);
            String active = activeCharacterId.get(player);
            if (active != null) {
                p.m_128359_("active", active);
            }
            Long last = lastSwitchEpochSeconds.get(player);
            if (last != null) {
                p.m_128356_("lastSwitch", last);
            }
            CompoundTag identity = activeIdentity.get(player);
            if (identity != null) {
                p.m_128365_("activeIdentity", identity);
            }
            String pending = pendingRestore.get(player);
            if (pending != null) {
                p.m_128359_("pendingRestore", pending);
            }
            players.m_128365_(player.toString(), p);
        }
        root.m_128365_("players", players);
        return root;
    }

    /**
     * Writes only when dirty and not degraded. A failed write leaves the
     * store dirty, so it is tried again on the next save.
     */
    @Override
    public void m_77757_(File target) {
        if (!m_77764_() || degraded) return;
        try {
            write(target.toPath());
        } catch (IOException e) {
            AurenMod.LOG.error("Auren: could not save the character store to {}; it stays dirty"
                    + " and will be retried", target, e);
        }
    }

    /** Write now regardless of dirty. */
    public void saveNow() throws IOException {
        // Unlike the periodic save, this throws, so the caller learns that the write did not
        // happen.
        if (degraded) {
            throw new IOException("the character store is degraded and must not be written");
        }
        if (file == null) {
            throw new IOException("the character store has no file yet");
        }
        write(file);
    }

    private void write(Path target) throws IOException {
        CompoundTag root = new CompoundTag();
        // The payload sits under data with the data version stamped beside it, the layout the
        // storage unwraps before calling load.
        root.m_128365_("data", m_7176_(new CompoundTag()));
        // Stamp the current data version.
        NbtUtils.m_264171_(root);
        AtomicFiles.write(target, out -> NbtIo.m_128947_(root, out));
        // Reached only after the write returned; an IOException skips it and the store stays
        // dirty.
        m_77760_(false);
    }

    public Optional<CompoundTag> snapshot(UUID player, String characterId) {
        return Optional.ofNullable(snapshots.getOrDefault(player, Map.of()).get(characterId));
    }

    public void putSnapshot(UUID player, String characterId, CompoundTag snapshot) {
        // Replacing an existing id keeps its original place in the order snapshotIds returns.
        snapshots.computeIfAbsent(player, k -> new LinkedHashMap<>()).put(characterId, snapshot);
        m_77762_();
    }

    public void removeSnapshot(UUID player, String characterId) {
        Map<String, CompoundTag> byId = snapshots.get(player);
        // Marks dirty only when something was removed, and drops the player's map once it is
        // empty.
        if (byId != null && byId.remove(characterId) != null) {
            if (byId.isEmpty()) {
                snapshots.remove(player);
            }
            m_77762_();
        }
    }

    public Set<String> snapshotIds(UUID player) {
        // A read-only view of the live key set, not a copy, so later puts into an existing map
        // show through it.
        return Collections.unmodifiableSet(snapshots.getOrDefault(player, Map.of()).keySet());
    }

    public Optional<String> activeCharacterId(UUID player) {
        return Optional.ofNullable(activeCharacterId.get(player));
    }

    public Optional<CompoundTag> activeIdentity(UUID player) {
        return Optional.ofNullable(activeIdentity.get(player));
    }

    /**
     * Clearing the active id also clears its identity; a new id given without an identity drops
     * the old one, so it is never paired with the wrong character.
     */
    public void setActive(UUID player, @Nullable String characterId, @Nullable CompoundTag identity) {
        if (characterId == null) {
            activeCharacterId.remove(player);
            activeIdentity.remove(player);
        } else {
            activeCharacterId.put(player, characterId);
            if (identity == null) {
                activeIdentity.remove(player);
            } else {
                activeIdentity.put(player, identity);
            }
        }
        // Marks dirty on every call, even when nothing changed.
        m_77762_();
    }

    public Optional<Long> lastSwitchEpochSeconds(UUID player) {
        return Optional.ofNullable(lastSwitchEpochSeconds.get(player));
    }

    public void setLastSwitch(UUID player, @Nullable Long epochSeconds) {
        if (epochSeconds == null) {
            lastSwitchEpochSeconds.remove(player);
        } else {
            lastSwitchEpochSeconds.put(player, epochSeconds);
        }
        m_77762_();
    }

    public Optional<String> pendingRestore(UUID player) {
        return Optional.ofNullable(pendingRestore.get(player));
    }

    public void setPendingRestore(UUID player, @Nullable String characterId) {
        if (characterId == null) {
            pendingRestore.remove(player);
        } else {
            pendingRestore.put(player, characterId);
        }
        m_77762_();
    }

    /** Everyone with a snapshot or an active character. */
    public Set<UUID> players() {
        // A fresh set on each call; players known only by timestamp, identity or pending restore
        // are not in it.
        Set<UUID> all = new HashSet<>(snapshots.keySet());
        all.addAll(activeCharacterId.keySet());
        return all;
    }

    /**
     * The same membership as players(), without building the set.
     */
    public boolean knows(UUID player) {
        return snapshots.containsKey(player) || activeCharacterId.containsKey(player);
    }

    public static int currentDataVersion() {
        return SharedConstants.m_183709_().m_183476_().m_193006_();
    }
}
