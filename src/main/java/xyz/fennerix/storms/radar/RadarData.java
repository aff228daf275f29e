/*
 * The radar stations of the world, saved with the overworld as "auren_radar": where each radar
 * block stands, who placed it (and their House at the time) and its tier. RadarBlock adds and
 * removes stations as radars are placed and broken; RadarAccess reads them and raises tiers.
 */
package xyz.fennerix.storms.radar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** Every radar station, by position. */
public final class RadarData extends SavedData {
    private static final String NAME = "auren_radar";

    /** One radar block. */
    public static final class Station {
        public final BlockPos pos;
        public final UUID owner;
        public final String ownerName;
        /** The owner's House when it was placed, or empty. */
        public final String house;
        public int tier = 1;

        Station(BlockPos pos, UUID owner, String ownerName, String house) {
            this.pos = pos;
            this.owner = owner;
            this.ownerName = ownerName;
            this.house = house;
        }

        /** What this station sees. */
        RadarAccess.View view() {
            return new RadarAccess.View(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, RadarConfig.range(tier), tier);
        }
    }

    private final Map<Long, Station> stations = new LinkedHashMap<>();

    /** The stations, kept with the overworld whatever level asks. */
    public static RadarData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(RadarData::load, RadarData::new, NAME);
    }

    /** The station at a block, or null. */
    @Nullable
    public Station at(BlockPos pos) {
        return stations.get(pos.m_121878_());
    }

    Station add(BlockPos pos, UUID owner, String ownerName, String house) {
        Station s = new Station(pos.m_7949_(), owner, ownerName, house);
        stations.put(pos.m_121878_(), s);
        m_77762_();
        return s;
    }

    void remove(BlockPos pos) {
        if (stations.remove(pos.m_121878_()) != null) m_77762_();
    }

    /** The views of every station of these Houses, by House. */
    public Map<String, List<RadarAccess.View>> houseViews(Set<String> houses) {
        Map<String, List<RadarAccess.View>> out = new LinkedHashMap<>();
        for (Station s : stations.values()) {
            if (!s.house.isEmpty() && houses.contains(s.house)) {
                out.computeIfAbsent(s.house, k -> new ArrayList<>()).add(s.view());
            }
        }
        return out;
    }

    /** One line per station, for staff. */
    public String describe() {
        if (stations.isEmpty()) return "No radars.";
        StringBuilder sb = new StringBuilder(stations.size() + " radar(s):");
        for (Station s : stations.values()) {
            sb.append(String.format("%n  %d %d %d: %s%s, tier %d, %d blocks", s.pos.m_123341_(), s.pos.m_123342_(),
                    s.pos.m_123343_(), s.ownerName, s.house.isEmpty() ? "" : " (House " + s.house + ")", s.tier,
                    RadarConfig.range(s.tier)));
        }
        return sb.toString();
    }

    private static RadarData load(CompoundTag tag) {
        RadarData data = new RadarData();
        for (Tag t : tag.m_128437_("stations", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Station s = new Station(BlockPos.m_122022_(c.m_128454_("pos")), c.m_128342_("owner"),
                    c.m_128461_("ownerName"), c.m_128461_("house"));
            s.tier = Math.max(1, Math.min(4, c.m_128451_("tier")));
            data.stations.put(s.pos.m_121878_(), s);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Station s : stations.values()) {
            CompoundTag c = new CompoundTag();
            c.m_128356_("pos", s.pos.m_121878_());
            c.m_128362_("owner", s.owner);
            c.m_128359_("ownerName", s.ownerName);
            c.m_128359_("house", s.house);
            c.m_128405_("tier", s.tier);
            list.add(c);
        }
        tag.m_128365_("stations", list);
        return tag;
    }
}
