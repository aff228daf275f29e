/*
 * Holds the mod's persistent server state as NBT sections (houses, world data, character records
 * keyed by id, Wyrdstone records keyed by UUID, and production totals), stored in the server's
 * saved-data storage as "auren_wending". get loads or creates it, and load checks every record,
 * rejecting the whole state on any out-of-range value before Migration runs. Methods that mutate
 * state call m_77762_, and m_77757_ writes through AtomicFiles only while m_77764_ is true,
 * resetting it on success. moveToShow transfers legacy world subsections into ShowData a single
 * time.
 */
package xyz.fennerix.wending;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import xyz.fennerix.auren.show.ShowData;
import xyz.fennerix.auren.util.AtomicFiles;
import xyz.fennerix.wending.core.Matter;
import xyz.fennerix.wending.core.Migration;
import xyz.fennerix.wending.core.PowerSpec;

/** Authoritative server state. */
public final class State extends SavedData {
	/**
	 * Not final because load replaces houses and world with the compounds read from disk.
	 */
	public CompoundTag houses = new CompoundTag();
	public final Map<String, CompoundTag> characters = new HashMap<>();
	public final Map<UUID, CompoundTag> stones = new HashMap<>();
	/** Total material produced, per id. */
	public final Map<String, Long> produced = new TreeMap<>();
	public CompoundTag world = new CompoundTag();

	/** Returns the compound stored under key in the world section, creating it if absent. */
	public CompoundTag world(String key) {
		// The check includes the tag type, so a non-compound value already under key is
		// overwritten with an empty compound.
		if (!world.m_128425_(key, Tag.TAG_COMPOUND)) {
			world.m_128365_(key, new CompoundTag());
			m_77762_();
		}
		// The returned compound is the child held in world, so callers must call m_77762_
		// themselves after editing it.
		return world.m_128469_(key);
	}

	/** Persistent random secret, generated on first use. */
	public byte[] secret() {
		if (!world.m_128441_("secret")) {
			// The 32 bytes are generated only when "secret" is absent, and later calls return the
			// stored bytes, so the value persists across restarts once saved.
			byte[] b = new byte[32];
			new SecureRandom().nextBytes(b);
			world.m_128382_("secret", b);
			m_77762_();
		}
		return world.m_128463_("secret");
	}

	public static State get(MinecraftServer s) {
		// The fallback supplier runs only when nothing was loaded, so an existing file at that
		// point means loading failed; throwing prevents an empty State from later overwriting that
		// file.
		return s.m_129783_().m_8895_().m_164861_(State::load, () -> {
			if (Files.exists(file(s))) {
				throw new IllegalStateException(
						"[Wending] Existing state could not be loaded; refusing to reset permanent marks or the Wyrdstone registry");
			}
			return new State();
		}, "auren_wending");
	}

	public static Path file(MinecraftServer s) {
		return s.m_129843_(LevelResource.f_78182_).resolve("data/auren_wending.dat");
	}

	/** Saves synchronously; refuses the operation if the state is still unsaved afterwards. */
	public void force(MinecraftServer s) {
		m_77757_(file(s).toFile());
		// If m_77764_ is still true after m_77757_, the write hit a caught IOException, and this
		// exception lets callers abort the operation.
		if (m_77764_()) throw new IllegalArgumentException("Wending state could not be committed; operation refused.");
	}

	public CompoundTag character(String id) {
		// New records start with mana 100 of max 100 at revision 1, and m_77762_ runs only when a
		// record is created, not on lookup.
		return characters.computeIfAbsent(id, k -> {
			var t = new CompoundTag();
			t.m_128347_("mana", 100);
			t.m_128347_("max", 100);
			t.m_128356_("revision", 1);
			m_77762_();
			return t;
		});
	}

	/** Bumps the record's revision and marks it for sync. */
	public void changed(CompoundTag t) {
		// addExact throws ArithmeticException instead of wrapping on overflow; revision 4 becomes
		// 5 and pendingSync is set.
		t.m_128356_("revision", Math.addExact(t.m_128454_("revision"), 1L));
		t.m_128379_("pendingSync", true);
		m_77762_();
	}

	public static Set<String> strings(CompoundTag t, String key) {
		// LinkedHashSet keeps first-seen order and drops duplicates, so ["a","b","a"] yields
		// {a,b}; load compares sizes against this to detect repeated marks.
		var s = new LinkedHashSet<String>();
		t.m_128437_(key, Tag.TAG_STRING).forEach(v -> s.add(v.m_7916_()));
		return s;
	}

	/**
	 * Rewrites the entire list, so adding an existing value leaves it unchanged; the caller must
	 * call m_77762_.
	 */
	public static void add(CompoundTag t, String key, String value) {
		var s = strings(t, key);
		s.add(value);
		set(t, key, s);
	}

	public static void set(CompoundTag t, String key, Collection<String> values) {
		var list = new ListTag();
		values.forEach(v -> list.add(StringTag.m_129297_(v)));
		t.m_128365_(key, list);
	}

	public static State load(CompoundTag c) {
		// Both versions 1 and 2 are accepted, while m_7176_ always writes 2.
		if (c.m_128451_("version") != 1 && c.m_128451_("version") != 2)
			throw new IllegalArgumentException("[Wending] unsupported saved state version");
		var s = new State();
		s.houses = c.m_128469_("houses");
		s.world = c.m_128469_("world");
		var chars = c.m_128469_("characters");
		for (String id : chars.m_128431_()) {
			var t = chars.m_128469_(id);
			// One invalid record rejects the whole load rather than being skipped.
			if (!id.matches("[A-Za-z0-9_-]{1,64}") || t.m_128451_("points") < 0
					|| t.m_128451_("points") > 100_000 || t.m_128454_("xp") < 0
					|| t.m_128454_("xp") > 9_000_000_000_000L || t.m_128459_("max") > 100_000
					|| strings(t, "skills").size() > 256 || strings(t, "formulas").size() > 512
					|| !Forbidden.MARKS.containsAll(strings(t, "marks"))
					|| t.m_128437_("marks", Tag.TAG_STRING).size() != strings(t, "marks").size())
				throw new IllegalArgumentException("[Wending] Invalid progression record " + id);
			// An empty string means no Bent; any other value must match a Matter.Kind constant
			// name exactly, including case.
			for (String key : List.of("bent", "extraBent"))
				if (!t.m_128461_(key).isEmpty() && Arrays.stream(Matter.Kind.values())
						.noneMatch(k -> k.name().equals(t.m_128461_(key))))
					throw new IllegalArgumentException("[Wending] Invalid Bent " + id);
			// Mana must lie between 0 and max, max must be at least 1, and NaN or infinite values
			// are rejected.
			if (!Double.isFinite(t.m_128459_("mana")) || !Double.isFinite(t.m_128459_("max"))
					|| t.m_128459_("mana") < 0 || t.m_128459_("max") < 1
					|| t.m_128459_("mana") > t.m_128459_("max") || t.m_128454_("revision") < 1)
				throw new IllegalArgumentException("[Wending] invalid character state " + id);
			// Any of these keys that is present must be a ListTag of strings; an empty list passes
			// whatever its element type.
			for (String key : List.of("skills", "marks", "inheritedBents"))
				if (t.m_128441_(key) && (!(t.m_128423_(key) instanceof ListTag list)
						|| (!list.isEmpty() && list.m_7264_() != Tag.TAG_STRING)))
					throw new IllegalArgumentException("[Wending] Invalid list " + id + "/" + key);
			// Each effect key that is present must be an int tag between 0 and its cap, so speed
			// 80 fails against its cap of 75.
			for (var limit : Map.of("regen", 1_000, "efficiency", 8, "speed", 75,
					"capacity", 35, "ritual", 5).entrySet())
				if (t.m_128441_(limit.getKey()) && (!t.m_128425_(limit.getKey(), Tag.TAG_INT)
						|| t.m_128451_(limit.getKey()) < 0 || t.m_128451_(limit.getKey()) > limit.getValue()))
					throw new IllegalArgumentException("[Wending] Invalid skill effect " + id + "/" + limit.getKey());
			if (t.m_128441_("focusWork")) {
				// Leftover focusWork is discarded, and m_77762_ ensures the removal is written
				// back.
				t.m_128473_("focusWork");
				s.m_77762_();
				Wending.LOG.warn("[Wending] Abandoned crash-interrupted focus work for {}", id);
			}
			// Migrate older records only after the validation above has passed.
			if (Migration.character(t, PowerSpec.ALL.keySet())) s.m_77762_();
			s.characters.put(id, t);
		}
		var stones = c.m_128469_("stones");
		for (String id : stones.m_128431_()) {
			var t = stones.m_128469_(id);
			if (t.m_128451_("charge") < 0 || t.m_128451_("charge") > 100_000
					|| !t.m_128461_("owner").matches("[A-Za-z0-9_-]{1,64}"))
				throw new IllegalArgumentException("[Wending] Invalid Wyrdstone " + id);
			// An id that is not a valid UUID makes fromString throw, which also fails the load.
			s.stones.put(UUID.fromString(id), t);
		}
		var counts = c.m_128469_("produced");
		for (String id : counts.m_128431_()) {
			if (counts.m_128454_(id) < 0)
				throw new IllegalArgumentException("[Wending] Negative production total " + id);
			s.produced.put(id, counts.m_128454_(id));
		}
		return s;
	}

	@Override public void m_77757_(File target) {
		// Returns early when there are no pending changes, so repeated saves do no work.
		if (!m_77764_()) return;
		try {
			var root = new CompoundTag();
			root.m_128365_("data", m_7176_(new CompoundTag()));
			NbtUtils.m_264171_(root);
			AtomicFiles.write(target.toPath(), out -> NbtIo.m_128947_(root, out));
			// The flag is cleared only after a successful write; on IOException it stays set so a
			// later save retries.
			m_77760_(false);
		} catch (IOException e) {
			Wending.LOG.error("[Wending] Could not persist state; retained for retry: {}", target, e);
		}
	}
	@Override public CompoundTag m_7176_(CompoundTag c) {
		c.m_128405_("version", 2);
		c.m_128365_("houses", houses);
		c.m_128365_("world", world);
		// Character ids and stone UUID strings become the compound keys, which load reads back.
		var chars = new CompoundTag(); characters.forEach(chars::m_128365_);
		c.m_128365_("characters", chars);
		var st = new CompoundTag(); stones.forEach((id, t) -> st.m_128365_(id.toString(), t));
		c.m_128365_("stones", st);
		var counts = new CompoundTag();
		produced.forEach(counts::m_128356_);
		c.m_128365_("produced", counts);
		return c;
	}

	/** One-way move of temporary blocks, arenas and relics from the world section into the show data. */
	public static void moveToShow(MinecraftServer server) {
		// Without an existing file there is nothing to move, and calling get would create a fresh
		// state.
		if (!Files.exists(file(server))) return;
		var data = get(server); var show = ShowData.get(server); boolean moved = false;
		if (data.world.m_128441_("temp")) { show.list("temp").addAll(data.world.m_128437_("temp", Tag.TAG_COMPOUND)); data.world.m_128473_("temp"); moved = true; }
		// Each arena gains a host and a template built from its boss, so boss "x" gives
		// "auren_wending:arena/x".
		if (data.world.m_128441_("arenas")) { var arenas = data.world.m_128469_("arenas"); for (String id : arenas.m_128431_()) { var rec = arenas.m_128469_(id); rec.m_128359_("host", "auren_wending"); rec.m_128359_("template", "auren_wending:arena/" + rec.m_128461_("boss")); show.section("arenas").m_128365_(id, rec); } data.world.m_128473_("arenas"); moved = true; }
		// Relic ids are prefixed with "auren_wending:" in the shared relics section.
		if (data.world.m_128441_("relics")) { var relics = data.world.m_128469_("relics"); for (String id : relics.m_128431_()) show.section("relics").m_128365_("auren_wending:" + id, relics.m_128423_(id)); data.world.m_128473_("relics"); moved = true; }
		// Show data is forced to disk now, while this state is only marked with m_77762_, so
		// removing the moved sections persists on its next save.
		if (moved) { data.m_77762_(); show.force(server); Wending.LOG.info("[Wending] Moved arenas, temporary blocks and relics into auren-link"); }
	}
}
