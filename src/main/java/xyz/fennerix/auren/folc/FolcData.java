/*
 * Persists the folklore's shared state as one saved-data object: hearths keyed by position, the
 * sprig and barrow marker sets, kept rites, the taken map and the last dawn processed. get hands
 * every caller the same instance and loads it from NBT on first use. Callers change the public
 * collections directly and must mark the data dirty for m_77757_ to write it.
 */
package xyz.fennerix.auren.folc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.util.AtomicFiles;

/**
 * The folklore's memory across a restart: fed hearths, sprig and barrow
 * markers, kept rites, the taken marks and the last dawn handled.
 */
public final class FolcData extends SavedData {
	public static final String NAME = "auren_folc";

	/** One hearth: the day it was last fed, and how many nights the hob has worked there. */
	public static final class Hearth {
		public long fedDay = -1;
		public int nights;
		/** True once the hob received clothes and left — gone for good. */
		public boolean gone;
	}

	/**
	 * until is the game time after which Rites treats the rite as expired. forSeason is the season
	 * it blesses, not the one it was kept in.
	 */
	public record Rite(BlockPos pos, String kind, String forSeason, long until) {}

	public final Map<BlockPos, Hearth> hearths = new HashMap<>();
	public final Set<BlockPos> sprigs = new HashSet<>();
	public final Set<BlockPos> barrows = new HashSet<>();
	public final List<Rite> rites = new ArrayList<>();
	public final Map<String, Long> taken = new HashMap<>();
	public long lastDawn = -1;

	public static FolcData get(MinecraftServer server) {
		// Stored with the level that server.m_129783_() returns, under NAME; when nothing is saved
		// yet, the data starts empty through the no-argument constructor.
		return server.m_129783_().m_8895_().m_164861_(FolcData::load, FolcData::new, NAME);
	}

	private static FolcData load(CompoundTag tag) {
		FolcData d = new FolcData();
		CompoundTag hearths = tag.m_128469_("hearths");
		for (String key : hearths.m_128431_()) {
			CompoundTag t = hearths.m_128469_(key);
			Hearth h = new Hearth();
			h.fedDay = t.m_128454_("fedDay");
			h.nights = t.m_128451_("nights");
			h.gone = t.m_128471_("gone");
			// Hearth keys are packed positions written as decimal strings, mirroring the save
			// side.
			d.hearths.put(BlockPos.m_122022_(Long.parseLong(key)), h);
		}
		for (long p : tag.m_128467_("sprigs")) d.sprigs.add(BlockPos.m_122022_(p));
		for (long p : tag.m_128467_("barrows")) d.barrows.add(BlockPos.m_122022_(p));
		// Type 10 is the NBT compound id, so the cast below holds for every element read.
		for (Tag raw : tag.m_128437_("rites", 10)) {
			CompoundTag t = (CompoundTag) raw;
			d.rites.add(new Rite(BlockPos.m_122022_(t.m_128454_("pos")), t.m_128461_("kind"),
					t.m_128461_("for"), t.m_128454_("until")));
		}
		CompoundTag taken = tag.m_128469_("taken");
		for (String key : taken.m_128431_()) d.taken.put(key, taken.m_128454_(key));
		// An absent lastDawn reads as -1 rather than 0, so day 0 is not mistaken for a dawn
		// already handled.
		d.lastDawn = tag.m_128441_("lastDawn") ? tag.m_128454_("lastDawn") : -1;
		return d;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		CompoundTag hearths = new CompoundTag();
		this.hearths.forEach((pos, h) -> {
			CompoundTag t = new CompoundTag();
			t.m_128356_("fedDay", h.fedDay);
			t.m_128405_("nights", h.nights);
			t.m_128379_("gone", h.gone);
			// Must stay in step with load: the same key names and the same packed-long position
			// form.
			hearths.m_128365_(Long.toString(pos.m_121878_()), t);
		});
		tag.m_128365_("hearths", hearths);
		tag.m_128388_("sprigs", sprigs.stream().mapToLong(BlockPos::m_121878_).toArray());
		tag.m_128388_("barrows", barrows.stream().mapToLong(BlockPos::m_121878_).toArray());
		ListTag rites = new ListTag();
		for (Rite r : this.rites) {
			CompoundTag t = new CompoundTag();
			t.m_128356_("pos", r.pos().m_121878_());
			t.m_128359_("kind", r.kind());
			t.m_128359_("for", r.forSeason());
			t.m_128356_("until", r.until());
			rites.add(t);
		}
		tag.m_128365_("rites", rites);
		CompoundTag taken = new CompoundTag();
		this.taken.forEach(taken::m_128356_);
		tag.m_128365_("taken", taken);
		tag.m_128356_("lastDawn", lastDawn);
		return tag;
	}

	public void m_77757_(File target) {
		// Clean data is never rewritten.
		if (!m_77764_()) return;
		try {
			CompoundTag root = new CompoundTag();
			root.m_128365_("data", m_7176_(new CompoundTag()));
			NbtUtils.m_264171_(root);
			AtomicFiles.write(target.toPath(), out -> NbtIo.m_128947_(root, out));
			// Cleared only after the write returns, so a failed write leaves the data dirty for
			// the next attempt.
			m_77760_(false);
		} catch (IOException e) {
			AurenMod.LOG.error("Auren: could not save the folklore's memory to {}; it stays dirty and will be retried",
					target, e);
		}
	}
}
