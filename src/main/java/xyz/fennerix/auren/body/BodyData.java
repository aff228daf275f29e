/*
 * Keeps every Body in one saved-data record, keyed by its character id, along with the homes,
 * house chests and owed item counts, and all of it is reached through get. Each Body writes itself
 * to a tag with save and is rebuilt with Body.load. m_7176_ puts the bodies into one list and the
 * other three maps into nested tags under the keys bodies, homes, chests and owed. The static load
 * reads the same keys back. The four public final maps are the only state.
 */
package xyz.fennerix.auren.body;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The bodies characters have left in the world, plus per-house homes, chest contents and owed item counts.
 */
public final class BodyData extends SavedData {

    /**
     * get uses this name to look up the stored data.
     */
    public static final String NAME = "auren_bodies";

    /** One body standing in the world. */
    public static final class Body {
        /** The character this body stands for; also its key in {@link BodyData#bodies}. */
        public String characterId = "";
        public String name = "";
        public String houseId = "";
        /** Dimension id the body stands in. */
        public String dim = "minecraft:overworld";
        /** The owning player. */
        public UUID owner = new UUID(0L, 0L);
        public double x;
        public double y;
        public double z;
        public float yaw;
        /** The home position (dimension id + coordinates); {@code hx} is NaN while there is none. */
        public String homeDim = "";
        public double hx = Double.NaN;
        public double hy;
        public double hz;
        public long leftAt;
        public long lastLived;
        public String skinHash = "";
        public boolean slim;
        public ListTag show = new ListTag();

        CompoundTag save() {
            var t = new CompoundTag();
            t.m_128359_("id", characterId);
            t.m_128359_("name", name);
            t.m_128359_("house", houseId);
            t.m_128359_("dim", dim);
            t.m_128362_("owner", owner);
            t.m_128347_("x", x);
            t.m_128347_("y", y);
            t.m_128347_("z", z);
            t.m_128350_("yaw", yaw);
            t.m_128359_("homeDim", homeDim);
            // The home coordinates are written only when hx is a number. Body.load looks for the
            // hx key, so a body saved without a home comes back with hx still NaN and hy and hz at
            // 0.
            if (!Double.isNaN(hx)) {
                t.m_128347_("hx", hx);
                t.m_128347_("hy", hy);
                t.m_128347_("hz", hz);
            }
            t.m_128356_("leftAt", leftAt);
            t.m_128356_("lastLived", lastLived);
            t.m_128359_("skin", skinHash);
            t.m_128379_("slim", slim);
            t.m_128365_("show", show);
            return t;
        }

        static Body load(CompoundTag t) {
            var b = new Body();
            b.characterId = t.m_128461_("id");
            b.name = t.m_128461_("name");
            b.houseId = t.m_128461_("house");
            b.dim = t.m_128461_("dim");
            b.owner = t.m_128342_("owner");
            b.x = t.m_128459_("x");
            b.y = t.m_128459_("y");
            b.z = t.m_128459_("z");
            b.yaw = t.m_128457_("yaw");
            b.homeDim = t.m_128461_("homeDim");
            if (t.m_128441_("hx")) {
                b.hx = t.m_128459_("hx");
                b.hy = t.m_128459_("hy");
                b.hz = t.m_128459_("hz");
            }
            b.leftAt = t.m_128454_("leftAt");
            b.lastLived = t.m_128454_("lastLived");
            b.skinHash = t.m_128461_("skin");
            b.slim = t.m_128471_("slim");
            b.show = t.m_128437_("show", 10);
            return b;
        }

        /**
         * True only when both parts of the home are set: hx must not be NaN and homeDim must not
         * be empty. A body with coordinates but an empty homeDim, or the reverse, has no home.
         */
        public boolean hasHome() {
            return !Double.isNaN(hx) && !homeDim.isEmpty();
        }
    }

    /** Character id -> its body. */
    public final Map<String, Body> bodies = new HashMap<>();
    public final Map<String, CompoundTag> homes = new HashMap<>();
    /** House id -> stored chest data. */
    public final Map<String, CompoundTag> houseChests = new HashMap<>();
    /** House id -> item id -> count owed. */
    public final Map<String, Map<String, Integer>> owed = new HashMap<>();

    public static BodyData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(BodyData::load, BodyData::new, NAME);
    }

    /**
     * Returns null when no body is stored for characterId. This is a plain map get and creates
     * nothing.
     */
    @Nullable
    public Body of(String characterId) {
        return bodies.get(characterId);
    }

    /**
     * Rebuilds the data from a tag in the layout that m_7176_ writes.
     */
    static BodyData load(CompoundTag tag) {
        var d = new BodyData();
        var list = tag.m_128437_("bodies", 10);
        for (int i = 0; i < list.size(); i++) {
            var b = Body.load(list.m_128728_(i));
            // A body with an empty characterId is dropped. Because the map is keyed by the id read
            // from each body's own tag, a later body with the same id replaces an earlier one.
            if (!b.characterId.isEmpty()) d.bodies.put(b.characterId, b);
        }
        var homes = tag.m_128469_("homes");
        for (var id : homes.m_128431_()) d.homes.put(id, homes.m_128469_(id));
        var chests = tag.m_128469_("chests");
        for (var house : chests.m_128431_()) d.houseChests.put(house, chests.m_128469_(house));
        var owed = tag.m_128469_("owed");
        // Each house's owed tag is read item by item into a fresh map, so every house gets its own
        // inner map of counts.
        for (var house : owed.m_128431_()) {
            var m = new HashMap<String, Integer>();
            var t = owed.m_128469_(house);
            for (var item : t.m_128431_()) m.put(item, t.m_128451_(item));
            d.owed.put(house, m);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        var list = new ListTag();
        // Only the Body values are written, not the map keys. Load re-keys each body by its
        // characterId, so a body must be stored under its own characterId or it comes back under a
        // different key.
        bodies.values().forEach(b -> list.add(b.save()));
        tag.m_128365_("bodies", list);

        var homes = new CompoundTag();
        this.homes.forEach(homes::m_128365_);
        tag.m_128365_("homes", homes);

        var chests = new CompoundTag();
        houseChests.forEach(chests::m_128365_);
        tag.m_128365_("chests", chests);

        var owed = new CompoundTag();
        // Each house's item counts become one nested tag keyed by item id, which the inner loop in
        // load reads back.
        this.owed.forEach((house, m) -> {
            var t = new CompoundTag();
            m.forEach(t::m_128405_);
            owed.m_128365_(house, t);
        });
        tag.m_128365_("owed", owed);
        return tag;
    }
}
