/*
 * Moves items from configured containers into a MineColonies town's warehouse on a timer. reload()
 * reads the JSON file into static settings and a station list. tick() is called once per server
 * tick, counts down, then runs fetch() for every station; now() runs one pass straight away.
 * fetch() returns a line describing the outcome, which tick() keeps per town in LAST, and it adds
 * the moved counts to CARRIED; report() joins the file status and these lines. All state is static
 * and kept in memory, so the tallies start from zero with each run of the server.
 */
package xyz.fennerix.villagers.steward;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingDeliveryman;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

import xyz.fennerix.villagers.AurenVillagers;

/**
 * Pickup stations: containers a colony fetches from, topping up its warehouse. Read from
 * {@code auren-station-pickup.json}.
 */
public final class StationPickup {

    public static final String FILE = "auren-station-pickup.json";

    private StationPickup() {}


    /** A source: the town that fetches from it, its name, and the containers it is made of. */
    record Station(String town, String name, List<BlockPos> from) {}

    private static boolean enabled;
    private static int seconds = 30, perTrip = 256;
    private static List<Station> stations = List.of();
    /**
     * The status string also serves as a marker: while it still reads "not read yet", the first
     * tick reads the file.
     */
    private static String status = "not read yet";
    private static int ticks;
    private static final Map<String, String> LAST = new LinkedHashMap<>();
    private static final Map<String, Long> CARRIED = new LinkedHashMap<>();

    private static Path file() { return FMLPaths.GAMEDIR.get().resolve(FILE); }


    /** Read the file: {enabled, seconds, perTrip, stations:[{town,name,from:[[x,y,z],...]}]}. */
    public static String reload() {
        // These are cleared first, so a missing or broken file leaves the towns fetching nothing.
        // seconds and perTrip are overwritten only once the file parses.
        enabled = false;
        stations = List.of();
        try {
            if (!Files.exists(file()))
                return status = "no " + FILE + ": towns fetch nothing";
            JsonObject j = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            // Out-of-range values are clamped rather than refused: 2 becomes 5 seconds and 10000
            // becomes 3600, and perTrip likewise lands between 1 and 4096.
            seconds = Math.max(5, Math.min(3600, j.has("seconds") ? j.get("seconds").getAsInt() : 30));
            perTrip = Math.max(1, Math.min(4096, j.has("perTrip") ? j.get("perTrip").getAsInt() : 256));
            List<Station> next = new ArrayList<>();
            // A file with no "stations" key has no stations. A station with no "from" or "town",
            // or a position that is not three numbers, throws, and the whole file is refused.
            for (JsonElement e : j.has("stations") ? j.getAsJsonArray("stations") : new JsonArray()) {
                JsonObject s = e.getAsJsonObject();
                List<BlockPos> from = new ArrayList<>();
                for (JsonElement p : s.getAsJsonArray("from")) {
                    JsonArray c = p.getAsJsonArray();
                    if (c.size() != 3) throw new IllegalArgumentException("a container position is [x, y, z]");
                    from.add(new BlockPos(c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsInt()));
                }
                if (from.isEmpty() || from.size() > 32)
                    throw new IllegalArgumentException("each station has 1 to 32 containers");
                String town = s.get("town").getAsString();
                next.add(new Station(town, s.has("name") ? s.get("name").getAsString() : town + " station", List.copyOf(from)));
            }
            // The limit is checked after the whole list is read, so 65 stations refuse the entire
            // file rather than keeping the first 64.
            if (next.size() > 64) throw new IllegalArgumentException("at most 64 stations");
            stations = List.copyOf(next);
            // This is read last, so "enabled" takes effect only when everything before it parsed;
            // a missing key counts as off.
            enabled = j.has("enabled") && j.get("enabled").getAsBoolean();
            return status = (enabled ? "on" : "off (\"enabled\": false)") + ": " + stations.size()
                    + " station(s), every " + seconds + " s, up to " + perTrip + " items a trip";
        } catch (Exception e) {
            AurenVillagers.LOG.error("[stations] {} is not right", FILE, e);
            return status = FILE + " is not right: " + e.getMessage() + " (towns fetch nothing until it is)";
        }
    }


    /** Every {@code seconds}: each station, once, into its town's warehouse. Needs a staffed
     *  courier; the town with none waits until it gets one. */
    public static void tick(MinecraftServer server) {
        if (status.equals("not read yet")) reload();
        // The counter runs in ticks, twenty to a second, so 30 seconds means a pass every 600
        // ticks; while the feature is disabled the counter does not advance.
        if (!enabled || ++ticks < seconds * 20) return;
        ticks = 0;
        for (Station s : stations) {
            // Each station has its own catch, so one failing station is logged and the others
            // still get their turn.
            try {
                String out = fetch(server.m_129783_(), s);
                // LAST is keyed by town, so when one town has two stations, the later station's
                // outcome overwrites the earlier one and report() shows that outcome under both.
                LAST.put(s.town(), out);
            } catch (RuntimeException e) {
                AurenVillagers.LOG.error("[stations] {} fetching from {} failed", s.town(), s.name(), e);
                LAST.put(s.town(), "failed: " + e);
            }
        }
    }

    /** Pull one station into its town's warehouse. What it did, or why it did nothing. */
    static String fetch(ServerLevel level, Station s) {
        IColony colony = Colonies.colony(level, s.town());
        if (colony == null) return "no colony is called " + s.town();
        IBuilding house = null;
        boolean courier = false;
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            // The first warehouse with a level above zero is used, in whatever order the building
            // map yields them; a warehouse not yet at level 1 is skipped.
            if (b instanceof BuildingWareHouse && b.getBuildingLevel() > 0 && house == null) house = b;
            // Any courier building with at least one assigned citizen counts as a courier for the
            // whole town.
            if (b instanceof BuildingDeliveryman && !b.getAllAssignedCitizen().isEmpty()) courier = true;
        }
        if (house == null) return "waiting: the town has no warehouse";
        // Setting the AUREN_STEWARD_TEST environment variable to any value drops the courier
        // requirement.
        if (!courier && System.getenv("AUREN_STEWARD_TEST") == null)
            return "waiting: the town has no courier at work";

        // The warehouse is a town building: it can be out of the simulation like any other, and
        // then there is nowhere to put anything. Say so; the next round tries again.
        if (!level.m_46805_(house.getPosition())) return "waiting: the warehouse is not loaded";
        IItemHandler dest = house.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
        if (dest == null) return "waiting: the warehouse has no racks to fill";

        // left limits the whole trip across all containers, not each container separately.
        int moved = 0, left = perTrip;
        for (BlockPos pos : s.from()) {
            if (left <= 0) break;
            // An unloaded container ends the whole trip at once, and the returned line names the
            // station.
            if (!level.m_46805_(pos)) return "waiting: " + s.name() + " is not loaded";
            BlockEntity be = level.m_7702_(pos);
            IItemHandler src = be == null ? null : be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
            // A position with no block entity or no item handler is passed over without failing
            // the trip.
            if (src == null) continue;
            for (int i = 0; i < src.getSlots() && left > 0; i++) {
                ItemStack peek = src.extractItem(i, left, true);            // look before taking
                if (peek.m_41619_()) continue;
                // The simulated insert reports what would not fit, and only the difference is
                // really taken. With left at 256 and a slot of 64, if 40 would fit then 24 is left
                // over, so 40 is taken and inserted and left drops to 216.
                ItemStack fits = ItemHandlerHelper.insertItemStacked(dest, peek, true);
                int take = peek.m_41613_() - fits.m_41613_();
                if (take <= 0) continue;                                    // warehouse full of this
                ItemStack got = src.extractItem(i, take, false);
                ItemStack back = ItemHandlerHelper.insertItemStacked(dest, got, false);
                if (!back.m_41619_())                                       // raced full; put it back
                    src.insertItem(i, back, false);
                // Only what stayed in the warehouse is counted, so anything put back into the
                // source slot is not charged to the trip.
                int n = got.m_41613_() - back.m_41613_();
                moved += n;
                left -= n;
            }
        }
        if (moved == 0) return "nothing to fetch (or the warehouse is full)";
        // This is added only after a trip that moved something, and the total is a long, so it
        // keeps counting past the int range.
        CARRIED.merge(s.town(), (long) moved, Long::sum);
        AurenVillagers.LOG.info("[stations] {} fetched {} item(s) from {}", s.town(), moved, s.name());
        return "fetched " + moved + " item(s) from " + s.name();
    }

    /** The status surface: what just happened, per town. */
    public static String report() {
        // Stations come from the last successful read; after a failed read the list is empty and
        // only the status line is shown.
        StringBuilder sb = new StringBuilder("Station pickup: ").append(status);
        for (Station s : stations)
            sb.append("\n ").append(s.town()).append(" at ").append(s.name())
              .append(" (").append(s.from().size()).append(" container(s)): ")
              .append(LAST.getOrDefault(s.town(), "no trip yet"))
              .append("; ").append(CARRIED.getOrDefault(s.town(), 0L)).append(" item(s) since the start");
        return sb.toString();
    }

    /** One pass, on demand, one line per station's outcome. */
    public static String now(MinecraftServer server) {
        StringBuilder sb = new StringBuilder();
        // Unlike tick(), this runs whether or not the feature is enabled, does not record into
        // LAST, and lets an exception from one station stop the rest of the pass.
        for (Station s : stations) sb.append(s.town()).append(": ").append(fetch(server.m_129783_(), s)).append(" | ");
        // An empty builder can only mean there were no stations, since each station adds a line.
        return sb.length() == 0 ? "no stations" : sb.toString();
    }
}
