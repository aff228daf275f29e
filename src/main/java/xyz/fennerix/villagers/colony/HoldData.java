/*
 * Persists which character holds each colony and which colony ids have been seeded from config.
 * get loads the data from the overworld's storage under "auren_colonies", or creates an empty
 * instance. load and m_7176_ convert both collections to and from NBT. As with any SavedData,
 * edits to holds or seeded are written only after the data is marked dirty.
 */
package xyz.fennerix.villagers.colony;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Which character holds each colony, saved with the overworld's data. */
public final class HoldData extends SavedData {
	/** A colony's holder: the character id and the name shown for it. */
	public record Hold(String character, String name) {}

	/**
	 * Keyed by colony id as a string. Insertion order is kept, so entries save in a stable order.
	 */
	public final Map<String, Hold> holds = new LinkedHashMap<>();
	/** Colonies already seeded from the "given" config list. */
	public final Set<String> seeded = new LinkedHashSet<>();

	public static HoldData get(MinecraftServer server) {
		return server.m_129783_().m_8895_()
				.m_164861_(HoldData::load, HoldData::new, "auren_colonies");
	}

	static HoldData load(CompoundTag tag) {
		HoldData data = new HoldData();
		// Type 10 reads only compound entries, and a missing list yields nothing, so an empty tag
		// gives empty data. A repeated colony id keeps the last entry.
		for (Tag t : tag.m_128437_("holds", 10)) {
			CompoundTag e = (CompoundTag) t;
			data.holds.put(e.m_128461_("colony"),
					new Hold(e.m_128461_("character"), e.m_128461_("name")));
		}
		// Type 8 reads the string entries written by m_7176_.
		for (Tag t : tag.m_128437_("seeded", 8)) data.seeded.add(t.m_7916_());
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		holds.forEach((colony, hold) -> {
			CompoundTag e = new CompoundTag();
			e.m_128359_("colony", colony);
			e.m_128359_("character", hold.character());
			e.m_128359_("name", hold.name());
			list.add(e);
		});
		tag.m_128365_("holds", list);
		ListTag seed = new ListTag();
		seeded.forEach(s -> seed.add(StringTag.m_129297_(s)));
		tag.m_128365_("seeded", seed);
		return tag;
	}
}
