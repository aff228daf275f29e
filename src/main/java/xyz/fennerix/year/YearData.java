/*
 * Keeps the mod's per-world records in one object that the server saves and reloads. get returns
 * the shared instance, so every caller reads and changes the same maps, and load rebuilds them
 * from the keys the save method writes. Claims are found by scanning every claim for a block
 * position, or for a character who holds the claim or belongs to it. Guest invitations are stored
 * per claim and count only for the year they were given.
 */
package xyz.fennerix.year;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved world data: blessed trees and opened furrows (keyed by packed block position), claims,
 * guest invitations, and string-keyed records for teleports, marks, funerals, runestones and
 * burning.
 */
public final class YearData extends SavedData {

    public static final String NAME = "auren_year";

    /**
     * Claim fields are public and written straight into the map, so the hearth, dim and holder
     * must be set before a claim is used by contains or claimsOf.
     */
    public static final class Claim {
        public String id;
        public String holder;
        public String house;
        public String dim;
        public BlockPos hearth;
        public int radius;
        public final Set<String> members = new HashSet<>();
        public int beatenYear;
        public int lammasYear;
        public final Set<Integer> corners = new HashSet<>();
        public long cornersDay;

        /**
         * The area is a square column around the hearth, inclusive on both sides and never
         * checking the third axis. For example, with a hearth coordinate of 100 and radius 5, the
         * values 95 through 105 are inside and 106 is outside.
         */
        boolean contains(String dimension, BlockPos pos) {
            return dim.equals(dimension)
                    && Math.abs(pos.m_123341_() - hearth.m_123341_()) <= radius
                    && Math.abs(pos.m_123343_() - hearth.m_123343_()) <= radius;
        }
    }

    public final Map<Long, Integer> blessedTrees = new HashMap<>();
    public final Map<Long, Integer> openedFurrows = new HashMap<>();
    public final Map<String, Claim> claims = new HashMap<>();
    /** claim id -> guest character id -> invitation year. */
    public final Map<String, Map<String, Integer>> guests = new HashMap<>();
    public final Map<String, String> teleports = new HashMap<>();
    public final Map<String, String> marks = new HashMap<>();
    public final Map<String, String> funerals = new HashMap<>();
    public final Map<String, String> runestones = new HashMap<>();

    /**
     * The stored instance is fetched under NAME, and load and the no-argument constructor are
     * passed as the reader and the factory for an empty one.
     */
    public static YearData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(YearData::load, YearData::new, NAME);
    }

    /**
     * This is a linear scan in HashMap order, so if claims overlap, which one is returned is not
     * fixed. It returns null when no claim covers the position.
     */
    public Claim claimAt(String dim, BlockPos pos) {
        for (Claim c : claims.values()) {
            if (c.contains(dim, pos)) return c;
        }
        return null;
    }

    /**
     * Each claim is tested once, so a holder who is also listed as a member still gets that claim
     * only once.
     */
    public List<Claim> claimsOf(String characterId) {
        List<Claim> out = new ArrayList<>();
        for (Claim c : claims.values()) {
            if (c.holder.equals(characterId) || c.members.contains(characterId)) out.add(c);
        }
        return out;
    }

    /**
     * An invitation from an earlier year returns false because the stored year must equal the one
     * asked for exactly. An unknown claim falls back to an empty map.
     */
    public boolean isGuest(String claimId, String characterId, int year) {
        Integer y = guests.getOrDefault(claimId, Map.of()).get(characterId);
        return y != null && y == year;
    }

    /**
     * Missing sections read as empty tags or lists, so a world with no saved data loads with every
     * map empty.
     */
    public static YearData load(CompoundTag tag) {
        YearData data = new YearData();
        readLongInt(tag.m_128469_("trees"), data.blessedTrees);
        readLongInt(tag.m_128469_("furrows"), data.openedFurrows);
        // 10 = compound tag type
        ListTag claimList = tag.m_128437_("claims", 10);
        for (int i = 0; i < claimList.size(); i++) {
            CompoundTag t = claimList.m_128728_(i);
            Claim c = new Claim();
            c.id = t.m_128461_("id");
            c.holder = t.m_128461_("holder");
            // The save method writes a null house as "", so after a reload the house is "" rather
            // than null.
            c.house = t.m_128461_("house");
            c.dim = t.m_128461_("dim");
            c.hearth = BlockPos.m_122022_(t.m_128454_("hearth"));
            c.radius = t.m_128451_("radius");
            c.beatenYear = t.m_128451_("beaten");
            c.lammasYear = t.m_128451_("lammas");
            c.cornersDay = t.m_128454_("cornersDay");
            // 8 = string tag type
            for (Tag m : t.m_128437_("members", 8)) c.members.add(m.m_7916_());
            for (int ci : t.m_128465_("corners")) {
                c.corners.add(ci);
            }
            // Claims are keyed by their stored id, so if two entries share an id, the later one
            // replaces the earlier.
            data.claims.put(c.id, c);
        }
        CompoundTag guestsTag = tag.m_128469_("guests");
        for (String claimId : guestsTag.m_128431_()) {
            Map<String, Integer> m = new HashMap<>();
            CompoundTag gt = guestsTag.m_128469_(claimId);
            for (String who : gt.m_128431_()) m.put(who, gt.m_128451_(who));
            data.guests.put(claimId, m);
        }
        CompoundTag tp = tag.m_128469_("teleports");
        for (String k : tp.m_128431_()) data.teleports.put(k, tp.m_128461_(k));
        CompoundTag mk = tag.m_128469_("marks");
        for (String k : mk.m_128431_()) data.marks.put(k, mk.m_128461_(k));
        CompoundTag fu = tag.m_128469_("funerals");
        for (String k : fu.m_128431_()) data.funerals.put(k, fu.m_128461_(k));
        CompoundTag rs = tag.m_128469_("runestones");
        for (String k : rs.m_128431_()) data.runestones.put(k, rs.m_128461_(k));
        CompoundTag bu = tag.m_128469_("burning");
        for (String k : bu.m_128431_()) data.burning.put(k, bu.m_128454_(k));
        return data;
    }

    /**
     * This field is declared after load but is still set up by the constructor that load calls,
     * before load fills it.
     */
    public final Map<String, Long> burning = new HashMap<>();

    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("trees", writeLongInt(blessedTrees));
        tag.m_128365_("furrows", writeLongInt(openedFurrows));
        ListTag claimList = new ListTag();
        for (Claim c : claims.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", c.id);
            t.m_128359_("holder", c.holder);
            t.m_128359_("house", c.house == null ? "" : c.house);
            t.m_128359_("dim", c.dim);
            // The hearth is stored as one packed long and unpacked again with BlockPos in load.
            t.m_128356_("hearth", c.hearth.m_121878_());
            t.m_128405_("radius", c.radius);
            t.m_128405_("beaten", c.beatenYear);
            t.m_128405_("lammas", c.lammasYear);
            t.m_128356_("cornersDay", c.cornersDay);
            ListTag members = new ListTag();
            for (String m : c.members) members.add(StringTag.m_129297_(m));
            t.m_128365_("members", members);
            // Corners go out as an int array in set order and come back into a set, so their order
            // is not kept.
            t.m_128385_("corners", c.corners.stream().mapToInt(Integer::intValue).toArray());
            claimList.add(t);
        }
        tag.m_128365_("claims", claimList);
        CompoundTag guestsTag = new CompoundTag();
        guests.forEach((claimId, gm) -> {
            CompoundTag gt = new CompoundTag();
            gm.forEach(gt::m_128405_);
            guestsTag.m_128365_(claimId, gt);
        });
        tag.m_128365_("guests", guestsTag);
        CompoundTag tp = new CompoundTag();
        teleports.forEach(tp::m_128359_);
        tag.m_128365_("teleports", tp);
        CompoundTag mk = new CompoundTag();
        marks.forEach(mk::m_128359_);
        tag.m_128365_("marks", mk);
        CompoundTag fu = new CompoundTag();
        funerals.forEach(fu::m_128359_);
        tag.m_128365_("funerals", fu);
        CompoundTag rs = new CompoundTag();
        runestones.forEach(rs::m_128359_);
        tag.m_128365_("runestones", rs);
        CompoundTag bu = new CompoundTag();
        burning.forEach(bu::m_128356_);
        tag.m_128365_("burning", bu);
        return tag;
    }

    private static void readLongInt(CompoundTag tag, Map<Long, Integer> into) {
        // Keys are decimal strings of the packed positions, because compound keys must be strings.
        // For example, the key "-42" becomes -42L, and a key that is not a number makes
        // Long.parseLong throw.
        for (String key : tag.m_128431_()) into.put(Long.parseLong(key), tag.m_128451_(key));
    }

    private static CompoundTag writeLongInt(Map<Long, Integer> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach((k, v) -> tag.m_128405_(Long.toString(k), v));
        return tag;
    }
}
