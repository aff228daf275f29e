/*
 * Holds Eard's persistent world state as a single SavedData. It contains per-character bonds keyed
 * by 256-block square, seal health, found-seal strings, Mending sites and the Mending score. get()
 * fetches or creates the one instance through the server's data storage under NAME. load and
 * m_7176_ mirror each other key for key, so any field added here must be written and read in both.
 */
package xyz.fennerix.eard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Everything Eard remembers: bonds, per-seal health, Mending sites and the Mending score. */
public final class EardData extends SavedData {
    public static final String NAME = "auren_eard";

    /** Bond on one 256-block square, and the last day it was counted. */
    public static final class Bond {
        /**
         * Bond counters, persisted under the short keys p, d, c, pl, h and paid.
         */
        public float points;
        public long lastDay;
        public long countDay;
        public int placed;
        public int harvested;
        public int paid;
    }

    /** A pump-works that was broken, healing for a while. */
    public static final class MendSite {
        public BlockPos pos;
        public String line;
        public long untilEpochSecond;
    }

    /** character id -> { square key -> bond }. */
    public final Map<String, Map<Long, Bond>> bonds = new HashMap<>();
    /** seal id -> health. No entry: the seal is whole. */
    public final Map<String, Integer> seals = new HashMap<>();
    /**
     * Seal id to a string. It is saved and loaded as-is.
     */
    public final Map<String, String> sealFound = new HashMap<>();
    public final List<MendSite> mends = new ArrayList<>();
    public int mendingScore;

    public static EardData get(MinecraftServer server) {
        // Storage is taken from the server level returned by m_129783_, so every caller shares one
        // EardData per world.
        return server.m_129783_().m_8895_().m_164861_(EardData::load, EardData::new, NAME);
    }

    /**
     * Floor-divides each coordinate by 256 and packs the square's x index into the high 32 bits
     * and its z index into the low 32. For x=-1 and z=300 the indices are -1 and 1, giving
     * 0xFFFFFFFF00000001. The mask keeps a negative z from overwriting the high half.
     */
    public static long square(double x, double z) {
        return ((long) Math.floorDiv((int) Math.floor(x), 256) << 32)
                ^ (Math.floorDiv((int) Math.floor(z), 256) & 0xFFFFFFFFL);
    }

    public Bond bond(String characterId, long square) {
        // Creates the character map and the bond on first lookup, so merely asking for a bond adds
        // an empty one. Empty bonds are dropped when saving.
        return bonds.computeIfAbsent(characterId, k -> new HashMap<>()).computeIfAbsent(square, k -> new Bond());
    }

    public int sealHealth(String id) {
        // No stored entry means health 100.
        return seals.getOrDefault(id, 100);
    }

    static EardData load(CompoundTag tag) {
        EardData d = new EardData();
        CompoundTag bonds = tag.m_128469_("bonds");
        for (String who : bonds.m_128431_()) {
            Map<Long, Bond> mine = new HashMap<>();
            // 10: compound tags
            ListTag list = bonds.m_128437_(who, 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                Bond b = new Bond();
                // Missing keys read as 0, so bonds saved before a counter existed load with that
                // counter at zero.
                b.points = t.m_128457_("p");
                b.lastDay = t.m_128454_("d");
                b.countDay = t.m_128454_("c");
                b.placed = t.m_128451_("pl");
                b.harvested = t.m_128451_("h");
                b.paid = t.m_128451_("paid");
                // The square key is stored inside each entry under "sq" and becomes the map key
                // again on load.
                mine.put(t.m_128454_("sq"), b);
            }
            d.bonds.put(who, mine);
        }
        CompoundTag seals = tag.m_128469_("seals");
        for (String id : seals.m_128431_()) d.seals.put(id, seals.m_128451_(id));
        CompoundTag found = tag.m_128469_("sealFound");
        for (String id : found.m_128431_()) d.sealFound.put(id, found.m_128461_(id));
        // Type 10 selects compound entries, as in the bonds list above.
        ListTag mends = tag.m_128437_("mends", 10);
        for (int i = 0; i < mends.size(); i++) {
            CompoundTag t = mends.m_128728_(i);
            MendSite m = new MendSite();
            // The position was saved as a packed long and is unpacked here.
            m.pos = BlockPos.m_122022_(t.m_128454_("pos"));
            m.line = t.m_128461_("line");
            m.untilEpochSecond = t.m_128454_("until");
            d.mends.add(m);
        }
        d.mendingScore = tag.m_128451_("score");
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag bonds = new CompoundTag();
        this.bonds.forEach((who, mine) -> {
            ListTag list = new ListTag();
            mine.forEach((sq, b) -> {
                // A bond with no points and nothing placed or harvested is not saved. A character
                // whose bonds are all skipped gets no entry at all.
                if (b.points <= 0 && b.placed == 0 && b.harvested == 0) return;
                CompoundTag t = new CompoundTag();
                t.m_128356_("sq", sq);
                t.m_128350_("p", b.points);
                t.m_128356_("d", b.lastDay);
                t.m_128356_("c", b.countDay);
                t.m_128405_("pl", b.placed);
                t.m_128405_("h", b.harvested);
                t.m_128405_("paid", b.paid);
                list.add(t);
            });
            if (!list.isEmpty()) bonds.m_128365_(who, list);
        });
        tag.m_128365_("bonds", bonds);
        CompoundTag seals = new CompoundTag();
        // Each seal's health is stored as an int under its id.
        this.seals.forEach(seals::m_128405_);
        tag.m_128365_("seals", seals);
        CompoundTag found = new CompoundTag();
        this.sealFound.forEach(found::m_128359_);
        tag.m_128365_("sealFound", found);
        ListTag mends = new ListTag();
        for (MendSite m : this.mends) {
            CompoundTag t = new CompoundTag();
            // Packs the block position into one long, which load unpacks again with BlockPos.
            t.m_128356_("pos", m.pos.m_121878_());
            t.m_128359_("line", m.line);
            t.m_128356_("until", m.untilEpochSecond);
            mends.add(t);
        }
        tag.m_128365_("mends", mends);
        tag.m_128405_("score", this.mendingScore);
        return tag;
    }
}
