/*
 * Keeps every player's roster in memory, keyed by UUID, and mirrors it to one JSON file. load
 * builds the cache and reads the file once. After that, put and remove change the map and rewrite
 * the whole file through save. On read, string keys become UUIDs again, entries with a bad key or
 * a null roster are counted and skipped, and characters that fail isValid are dropped. A file that
 * fails to read or parse is renamed aside so the next save writes a fresh one.
 */
package xyz.fennerix.auren.roster;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.util.AtomicFiles;

/**
 * The server side cache of every player's roster, kept in
 * {@code auren/rosters.json} under the world root. Invalid entries are dropped
 * on load; an unreadable file is moved aside and the cache starts empty.
 */
public final class AurenRosterCache {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Keys are Strings because JSON object keys are strings; read converts them to UUIDs and save
	 * converts them back.
	 */
	private static final Type SHAPE = new TypeToken<LinkedHashMap<String, PlayerRoster>>() {
	}.getType();

	private final Path file;
	/**
	 * Insertion order is kept, so each save writes players in the order they were first added.
	 */
	private final Map<UUID, PlayerRoster> rosters = new LinkedHashMap<>();

	private AurenRosterCache(Path file) {
		this.file = file;
	}

	public static AurenRosterCache load(Path worldRoot) {
		AurenRosterCache cache = new AurenRosterCache(worldRoot.resolve("auren").resolve("rosters.json"));
		cache.read();
		return cache;
	}

	private void read() {
		// A missing file only means nothing was saved yet; the cache stays empty and no file is
		// written until the first put or remove.
		if (!Files.exists(file)) {
			AurenMod.LOG.info("Auren: no roster cache yet at {}", file);
			return;
		}
		try {
			Map<String, PlayerRoster> raw = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), SHAPE);
			// Gson yields null for empty input, so an empty file loads as no rosters instead of
			// failing.
			if (raw == null) {
				raw = Map.of();
			}
			int skipped = 0;
			for (Map.Entry<String, PlayerRoster> e : raw.entrySet()) {
				PlayerRoster roster = e.getValue();
				UUID uuid;
				try {
					uuid = UUID.fromString(e.getKey());
				} catch (IllegalArgumentException bad) {
					skipped++;
					continue;
				}
				if (roster == null) {
					skipped++;
					continue;
				}
				// An explicit null list in the file is replaced so that removeIf here and find
				// later can iterate it.
				if (roster.characters == null) {
					roster.characters = new ArrayList<>();
				}
				roster.characters.removeIf(c -> c == null || !c.isValid());
				rosters.put(uuid, roster);
			}
			AurenMod.LOG.info("Auren: loaded cached rosters for {} player(s){}", rosters.size(),
					skipped > 0 ? " (" + skipped + " unreadable entries skipped)" : "");
		} catch (IOException | JsonParseException e) {
			// The suffix is the current time in whole seconds since the epoch.
			Path aside = file.resolveSibling("rosters.json.corrupt-" + System.currentTimeMillis() / 1000);
			AurenMod.LOG.error("Auren: {} is unreadable ({}); moved it to {} and starting with an empty roster cache",
					file, e.getMessage(), aside.getFileName());
			try {
				// If the move fails, the unreadable file stays in place and is overwritten by the
				// next save.
				Files.move(file, aside);
			} catch (IOException moveFailed) {
				AurenMod.LOG.error("Auren: could not move the unreadable roster cache aside", moveFailed);
			}
		}
	}

	public Optional<PlayerRoster> get(UUID player) {
		return Optional.ofNullable(rosters.get(player));
	}

	/** Lays a player's roster down. Persisted at once. */
	public void put(UUID player, PlayerRoster roster) {
		rosters.put(player, roster);
		save();
	}

	/**
	 * The file is rewritten only when an entry was actually removed.
	 */
	public void remove(UUID player) {
		if (rosters.remove(player) != null) {
			save();
		}
	}

	/**
	 * The whole map is written on every call. A write failure is only logged, so the in-memory
	 * change stays even though the file does not match.
	 */
	private void save() {
		// Keys are written as UUID strings.
		Map<String, PlayerRoster> out = new LinkedHashMap<>();
		rosters.forEach((uuid, roster) -> out.put(uuid.toString(), roster));
		try {
			AtomicFiles.writeString(file, GSON.toJson(out, SHAPE));
		} catch (IOException e) {
			AurenMod.LOG.error("Auren: could not write {}", file, e);
		}
	}
}
