/*
 * Keeps a persistent roll of burhs as saved data. Each Burh is a bell position with stores,
 * standings toward Houses, a need, raid and reprisal days and a capped history. The look pass runs
 * for each player: bells within 96 blocks that no burh within APART claims become new burhs once
 * enough living villagers stand round them, and the burh the player is in gets its population
 * re-counted. Changes are followed by m_77762_, m_7176_ writes the map out, and load rebuilds it
 * field by field. houseOf finds a player's House from a tag or by reflection, and word and
 * storesWord turn numbers into labels.
 */
package xyz.fennerix.villagers.burh;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.villagers.AurenVillagers;

/**
 * The roll of burhs, kept in the overworld's saved data: which villages are burhs, where their bells
 * stand, and what each remembers. The roll grows only as players walk near bells.
 */
public final class Burhs extends SavedData {

    /** Something a burh remembers. */
    public static final class Event {
        /**
         * Counted the way today() counts: whole real days since the epoch, not game days.
         */
        public long day;                 // real day
        public String kind = "";         // e.g. found
        public String text = "";         // what happened
    }

    /**
     * Plain mutable record of one burh. Its id is its key in the roll's map and comes from nextId,
     * so ids must stay unique.
     */
    public static final class Burh {
        public int id;
        public String name = "";
        public int x, y, z;              // the bell
        public int population;           // villagers round the bell last seen
        public int stores = 40;          // a burh's bread, and what a raid is after
        public String sworn = "";        // the House a burh has sworn to; "" for none
        /**
         * Only non-zero standings are stored, because shift removes a House whose standing lands
         * on zero; absent keys read as 0.
         */
        public final Map<String, Integer> standing = new HashMap<>();  // house id -> -100..100: what the burh thinks of each House
        public String need = "minecraft:wheat";   // what the burh lacks
        public int needCount = 32;
        public int needGiven;            // given toward the need so far
        public int tithe;
        public long turnDay;
        public long sackedUntilDay;      // raided: the real day until which it counts as sacked
        public long raidDueDay = -1;     // a live raid is due on this real day
        public long reprisalDay = -1;    // last real day this burh answered a wronged House
        public int rival = -1;           // the id of the burh this one names its enemy; -1 for none
        public final List<Event> events = new ArrayList<>();   // the burh's own history, the latest twelve

        public BlockPos pos() { return new BlockPos(x, y, z); }

        /**
         * A House never met reads as 0, which word() calls strangers.
         */
        public int standingOf(String houseId) { return standing.getOrDefault(houseId, 0); }

        /** Move the burh's standing with a House, kept within -100..100; a standing of zero is forgotten. */
        public void shift(String houseId, int by) {
            // The empty string is what houseOf returns for an unaffiliated player, so such a
            // player never gets a standing.
            if (houseId.isEmpty()) return;
            // Clamped before storing. For example, standing 90 shifted by 25 gives 115, which is
            // kept as 100; standing -10 shifted by 10 gives 0, and the entry is removed.
            int now = Math.max(-100, Math.min(100, standingOf(houseId) + by));
            if (now == 0) standing.remove(houseId); else standing.put(houseId, now);
        }

        public void note(long day, String kind, String text) {
            Event e = new Event(); e.day = day; e.kind = kind; e.text = text;
            // The oldest event sits at index 0, so trimming from the front drops it first; a
            // thirteenth note pushes out the first.
            events.add(e);
            while (events.size() > 12) events.remove(0);  // keep the latest twelve
        }
    }

    /**
     * Keyed by Burh.id. Load and save walk this map, and look adds to it.
     */
    final Map<Integer, Burh> burhs = new HashMap<>();
    /**
     * Never reused: a new burh takes the current value and bumps it, and load keeps it at least 1.
     */
    int nextId = 1;

    public static Burhs get(ServerLevel level) {
        // Creates the roll with the no-arg constructor on first use, or rebuilds it through load
        // from the data saved under auren_burhs.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(Burhs::load, Burhs::new, "auren_burhs");
    }

    public Collection<Burh> all() { return burhs.values(); }
    @Nullable public Burh byId(int id) { return burhs.get(id); }

    /** The nearest burh whose bell lies within the given distance of the point, or null. */
    @Nullable public Burh nearest(double x, double z, double within) {
        Burh best = null;
        // Distances are compared squared, so no root is taken, and only x and z count, so a bell's
        // height never matters. Starting from within squared turns anything farther into a miss,
        // and each hit tightens the bound. For example, with within 160 and bells 100 and 50
        // blocks away: 10000 ≤ 25600 takes the first, then 2500 ≤ 10000 takes the second.
        double bd = within * within;
        for (Burh b : burhs.values()) {
            double d = (b.x - x) * (b.x - x) + (b.z - z) * (b.z - z);
            // Because the test is <=, an exact tie goes to the burh met later in the map's
            // iteration order.
            if (d <= bd) { bd = d; best = b; }
        }
        return best;
    }

    /** The real day, counted from the epoch. */
    public static long today() { return System.currentTimeMillis() / 86_400_000L; }

    // --- the look: finding villages, and keeping the roll honest --------------------------------

    /** Walked near a bell: see it as a burh, and keep its numbers true. */
    static void look(ServerLevel level) {
        Burhs data = Burhs.get(level);
        for (ServerPlayer player : level.m_6907_()) {
            // Players for whom m_5833_ is true are skipped entirely: they neither found burhs nor
            // cause a re-count.
            if (player.m_5833_()) continue;
            BlockPos at = player.m_20183_();
            // Bells near the player that no known burh claims are entered on the roll.
            level.m_8904_()
                    .m_27138_(h -> h.m_203565_(PoiTypes.f_218061_), p -> true,
                            at, 96, PoiManager.Occupancy.ANY)
                    .forEach(bell -> {
                        // A bell within APART blocks of a known burh counts as part of it. Because
                        // a found burh sits exactly on its bell, this also keeps one bell from
                        // being entered twice.
                        if (data.nearest(bell.m_123341_(), bell.m_123343_(), BurhConfig.APART.get()) != null) return;
                        int found = count(level, bell);
                        // Nothing records the refusal, so a bell turned away here is checked again
                        // on every later pass.
                        if (found < BurhConfig.MIN_VILLAGERS.get()) return;   // not yet a village
                        Burh b = new Burh();
                        // Post-increment: with nextId at 1, this burh gets 1 and nextId becomes 2.
                        b.id = data.nextId++;
                        b.x = bell.m_123341_(); b.y = bell.m_123342_(); b.z = bell.m_123343_();
                        // Naming receives the roll before this burh has been added to it.
                        b.name = Naming.name(data, b.x, b.z);
                        b.population = found;
                        b.turnDay = today();
                        // Turns.chooseNeed runs while the burh is not yet on the roll, after its
                        // position, population and turnDay are set.
                        Turns.chooseNeed(b, today(), level);
                        b.note(today(), "found", b.name + " was entered on the roll.");
                        // Only from this point can nearest see the burh, so a later bell in the
                        // same forEach that lies within APART of this one is folded into it.
                        data.burhs.put(b.id, b);
                        data.m_77762_();
                        AurenVillagers.LOG.info("Burhs: {} (#{}) found at {} {} {}, {} villagers",
                                b.name, b.id, b.x, b.y, b.z, found);
                    });
            // The burh the player stands in is re-counted every pass.
            Burh near = data.nearest(at.m_123341_(), at.m_123343_(), 80);
            // The 80-block radius is fixed here, apart from APART. A player within reach of two
            // burhs re-counts only the nearer one.
            if (near != null) {
                int now = count(level, near.pos());
                // Only an actual change marks the data, so an unchanged village adds nothing to
                // save.
                if (now != near.population) { near.population = now; data.m_77762_(); }
            }
        }
    }

    public static void tickLook(ServerLevel level) {
        look(level);
    }

    public static void tickTurns(ServerLevel level) {
        Turns.tick(level);
    }

    static int count(ServerLevel level, BlockPos bell) {
        // Counts villagers in a box grown from the bell's block by 56, 24 and 56, keeping those
        // for which m_6084_ is true. Founding and re-counting use the same box, so population
        // compares directly with MIN_VILLAGERS.
        return level.m_6443_(Villager.class,
                new AABB(bell).m_82377_(56, 24, 56), v -> v.m_6084_()).size();
    }

    // --- relations with Houses (auren-link 0.12.3 or later) -------------------------------------

    private static Method houseId;
    /**
     * Set before the lookup is tried, so a failure is logged once and never retried.
     */
    private static boolean looked;

    /** The House a player speaks for (a house tag, else activeHouseId), or "" for an unaffiliated one. */
    public static String houseOf(ServerPlayer p) {
        // A tag beginning auren_house_ wins over the reflective lookup, and the rest of the tag is
        // the house id: auren_house_north gives north.
        for (String tag : p.m_19880_()) if (tag.startsWith("auren_house_")) return tag.substring("auren_house_".length());
        if (!looked) {
            looked = true;
            if (ModList.get().isLoaded("auren")) {
                try {
                    houseId = Class.forName("xyz.fennerix.auren.AurenServer").getMethod("activeHouseId", UUID.class);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    AurenVillagers.LOG.warn("Burhs: auren-link 0.12.3 or later is needed to know a player's House ({})", e.toString());
                }
            }
        }
        if (houseId == null) return "";
        try {
            Object res = houseId.invoke(null, p.m_20148_());
            // Only a present Optional yields a House. Any other result, an empty Optional, or an
            // exception from the call gives the empty string.
            return res instanceof Optional<?> o && o.isPresent() ? String.valueOf(o.get()) : "";
        } catch (ReflectiveOperationException | RuntimeException e) { return ""; }
    }

    /** The word for a burh's standing with a House. */
    public static String word(int standing) {
        // Read top-down: -50 and below hated, -49 to -15 mistrusted, -14 to 14 strangers, 15 to 39
        // known, 40 to 59 welcome, and 60 up trusted.
        if (standing <= -50) return "hated";
        if (standing <= -15) return "mistrusted";
        if (standing < 15) return "strangers";
        if (standing < 40) return "known";
        if (standing < 60) return "welcome";
        return "trusted";
    }

    public static String storesWord(int stores) {
        // Bands: 0 to 14 bare, 15 to 34 lean, 35 to 64 fair, 65 to 84 full, and 85 up overflowing;
        // the default stores of 40 read fair.
        return stores < 15 ? "bare" : stores < 35 ? "lean" : stores < 65 ? "fair" : stores < 85 ? "full" : "overflowing";
    }

    // --- persistence -----------------------------------------------------------------------------

    private static Burhs load(CompoundTag tag) {
        Burhs d = new Burhs();
        // Kept at least 1, so ids handed out after loading start from 1 even when the stored value
        // is 0.
        d.nextId = Math.max(1, tag.m_128451_("nextId"));
        for (Tag t : tag.m_128437_("burhs", 10)) {
            CompoundTag c = (CompoundTag) t;
            Burh b = new Burh();
            b.id = c.m_128451_("id");
            b.name = c.m_128461_("name");
            b.x = c.m_128451_("x"); b.y = c.m_128451_("y"); b.z = c.m_128451_("z");
            b.population = c.m_128451_("population");
            b.stores = c.m_128451_("stores");
            b.sworn = c.m_128461_("sworn");
            b.need = c.m_128461_("need");
            b.needCount = c.m_128451_("needCount");
            b.needGiven = c.m_128451_("needGiven");
            b.tithe = c.m_128451_("tithe");
            b.turnDay = c.m_128454_("turnDay");
            b.sackedUntilDay = c.m_128454_("sackedUntilDay");
            b.raidDueDay = c.m_128454_("raidDueDay");
            b.reprisalDay = c.m_128454_("reprisalDay");
            b.rival = c.m_128451_("rival");
            CompoundTag st = c.m_128469_("standing");
            // Entries go straight into the map without passing through shift, so stored values are
            // taken as they were saved.
            for (String k : st.m_128431_()) b.standing.put(k, st.m_128451_(k));
            for (Tag et : c.m_128437_("events", 10)) {
                CompoundTag ec = (CompoundTag) et;
                Event e = new Event();
                e.day = ec.m_128454_("day");
                e.kind = ec.m_128461_("kind");
                e.text = ec.m_128461_("text");
                // Appended in stored order, which keeps the oldest first as note expects.
                b.events.add(e);
            }
            // Keyed by the stored id, so if two entries shared an id only the last would remain.
            d.burhs.put(b.id, b);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes every field that load reads, under the same keys. A field added to Burh has to go
        // into both methods, or it resets on reload.
        tag.m_128405_("nextId", nextId);
        ListTag list = new ListTag();
        for (Burh b : burhs.values()) {
            CompoundTag c = new CompoundTag();
            c.m_128405_("id", b.id);
            c.m_128359_("name", b.name);
            c.m_128405_("x", b.x); c.m_128405_("y", b.y); c.m_128405_("z", b.z);
            c.m_128405_("population", b.population);
            c.m_128405_("stores", b.stores);
            c.m_128359_("sworn", b.sworn);
            c.m_128359_("need", b.need);
            c.m_128405_("needCount", b.needCount);
            c.m_128405_("needGiven", b.needGiven);
            c.m_128405_("tithe", b.tithe);
            c.m_128356_("turnDay", b.turnDay);
            c.m_128356_("sackedUntilDay", b.sackedUntilDay);
            c.m_128356_("raidDueDay", b.raidDueDay);
            c.m_128356_("reprisalDay", b.reprisalDay);
            c.m_128405_("rival", b.rival);
            CompoundTag st = new CompoundTag();
            // Saved as a compound of house id to int. Zero standings never appear here, because
            // shift removes them.
            b.standing.forEach(st::m_128405_);
            c.m_128365_("standing", st);
            ListTag events = new ListTag();
            for (Event e : b.events) {
                CompoundTag ec = new CompoundTag();
                ec.m_128356_("day", e.day);
                ec.m_128359_("kind", e.kind);
                ec.m_128359_("text", e.text);
                events.add(ec);
            }
            c.m_128365_("events", events);
            list.add(c);
        }
        tag.m_128365_("burhs", list);
        return tag;
    }
}
