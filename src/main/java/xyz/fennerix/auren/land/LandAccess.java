/*
 * Enforces property rights from a land registry polled over HTTP. The server tick drives refresh,
 * which polls every 40 ticks and replaces the shared plot list. Forge event handlers read that
 * list to cancel block breaks, placements, uses, entity interactions, piston moves and explosion
 * damage inside footprints. Grants are honoured only while the last good snapshot is under five
 * seconds old, and until the first one arrives every player build or use is refused. Once tick
 * binds a SavedData store from the overworld, the same tick rewrites registered signs, draws rod
 * outlines, surveys rented interiors and reports block counts for build jobs, and the /land
 * commands read the same snapshot.
 */
package xyz.fennerix.auren.land;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.gaming.GamingTables;
import xyz.fennerix.auren.market.Market;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.wede.WedeRegistry;

/**
 * Property rights from the land registry. Inside a registered footprint,
 * building and use are refused to characters without a grant. An event is
 * only ever cancelled, never set to allow.
 */
@Mod.EventBusSubscriber(modid = "auren")
public final class LandAccess {
    public static final String FILE = "auren-land.toml";
    public static final ForgeConfigSpec SPEC;
    /**
     * Master switch read on every check. While it is false, tick does nothing, sealedAt and
     * registeredAt return false, decision returns null, and the command root is unavailable.
     */
    private static final ForgeConfigSpec.BooleanValue ENABLED;

    /** Grants older than this are not honoured. */
    private static final long FRESH_NANOS = 5_000_000_000L;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // The switch defaults to false, so the land subsystem stays inert until the config turns
        // it on.
        ENABLED = builder.define("characterLand", false);
        SPEC = builder.build();
    }

    /**
     * One footprint from a registry snapshot: a box bounded inclusively by x1..x2, z1..z2 and
     * floor..ceiling in dimension dim, plus its terms and the character-id sets that decide
     * grants. Record equality compares every field, grant sets included, which refresh relies on
     * to detect changes.
     */
    private record Plot(String id, String dim, int x1, int x2, int z1, int z2,
                        int floor, int ceiling, String kind, String status,
                        String town, boolean visible, Set<String> holders,
                        Set<String> builders, boolean sealed,
                        Set<String> keepers, String price, String rent,
                        String tenancy, String tenure) {
        /**
         * All six bounds are inclusive, so x1 = 10 and x2 = 12 cover three columns. The dimension
         * must equal, as a string, the location string that at() builds from the level key.
         */
        boolean contains(String d, BlockPos p) {
            return dim.equals(d) && p.m_123341_() >= x1 && p.m_123341_() <= x2
                && p.m_123343_() >= z1 && p.m_123343_() <= z2
                && p.m_123342_() >= floor && p.m_123342_() <= ceiling;
        }

        /**
         * Collects the array's strings into an unmodifiable set, and duplicates collapse. An
         * element that cannot be read as a string throws, and refresh catches that and rejects the
         * whole snapshot.
         */
        static Set<String> ids(JsonArray names) {
            Set<String> out = new HashSet<>();
            for (JsonElement name : names) {
                out.add(name.getAsString());
            }
            return Set.copyOf(out);
        }

        /**
         * Required fields are read without checks, so a missing field or a wrong type raises a
         * RuntimeException and refresh keeps its previous snapshot. Only price, rent, tenancy and
         * tenure are optional, through text.
         */
        static Plot read(JsonObject in) {
            return new Plot(in.get("id").getAsString(), in.get("dim").getAsString(),
                in.get("x1").getAsInt(), in.get("x2").getAsInt(),
                in.get("z1").getAsInt(), in.get("z2").getAsInt(),
                in.get("floor").getAsInt(), in.get("ceiling").getAsInt(),
                in.get("kind").getAsString(), in.get("status").getAsString(),
                in.get("town").getAsString(), in.get("visible").getAsBoolean(),
                ids(in.getAsJsonArray("holders")), ids(in.getAsJsonArray("builders")),
                in.get("sealed").getAsBoolean(), ids(in.getAsJsonArray("keepers")),
                text(in, "price"), text(in, "rent"),
                text(in, "tenancy"), text(in, "tenure"));
        }

        /**
         * A missing field or a JSON null becomes the empty string, which offer and rented treat as
         * "no value".
         */
        static String text(JsonObject in, String field) {
            return in.has(field) && !in.get(field).isJsonNull()
                ? in.get(field).getAsString() : "";
        }

        /**
         * Geometry and terms only. Holder, builder and keeper sets and the
         * tenancy are not saved; they come back with the next refresh.
         */
        CompoundTag geometry() {
            // Tenure is left out as well, so a plot restored from save fails rented() until a
            // refresh replaces it.
            CompoundTag out = new CompoundTag();
            out.m_128359_("id", id);
            out.m_128359_("dim", dim);
            out.m_128405_("x1", x1);
            out.m_128405_("x2", x2);
            out.m_128405_("z1", z1);
            out.m_128405_("z2", z2);
            out.m_128405_("floor", floor);
            out.m_128405_("ceiling", ceiling);
            out.m_128359_("kind", kind);
            out.m_128359_("status", status);
            out.m_128359_("town", town);
            out.m_128379_("visible", visible);
            out.m_128379_("sealed", sealed);
            out.m_128359_("price", price);
            out.m_128359_("rent", rent);
            return out;
        }

        /**
         * Restored plots carry empty holder, builder and keeper sets, so they rarely equal a
         * registry plot with grants. The first good refresh therefore usually rewrites the saved
         * list and marks it dirty.
         */
        static Plot geometry(CompoundTag in) {
            return new Plot(in.m_128461_("id"), in.m_128461_("dim"),
                in.m_128451_("x1"), in.m_128451_("x2"), in.m_128451_("z1"), in.m_128451_("z2"),
                in.m_128451_("floor"), in.m_128451_("ceiling"),
                in.m_128461_("kind"), in.m_128461_("status"), in.m_128461_("town"),
                in.m_128471_("visible"), Set.of(), Set.of(),
                in.m_128471_("sealed"), Set.of(),
                in.m_128461_("price"), in.m_128461_("rent"), "", "");
        }
    }

    /** Saved land data: plot geometry, sign markers, surveys and reported tenancies. */
    private static final class State extends SavedData {
        /**
         * Geometry as last saved. Tick seeds the static plots from it, so piston, explosion and
         * sealedAt checks have footprints before the first poll answers.
         */
        private List<Plot> plots = List.of();

        /** Registered signs in the overworld, by position, to property id. */
        private final Map<BlockPos, String> markers = new HashMap<>();
        /** Surveys of rented interiors, keyed by tenancy. */
        private final Map<String, Damage.Survey> surveys = new HashMap<>();
        /** Tenancies whose survey has been recorded. */
        private final Set<String> recorded = new HashSet<>();

        /**
         * Rebuilds the four collections from the keys that m_7176_ writes. Tick passes this method
         * as the loader for the overworld store.
         */
        static State load(CompoundTag in) {
            State state = new State();
            CompoundTag baselines = in.m_128469_("surveys");
            for (String tenancy : baselines.m_128431_()) {
                state.surveys.put(tenancy, Damage.Survey.load(baselines.m_128469_(tenancy)));
            }
            for (Tag id : in.m_128437_("recorded", 8)) {
                state.recorded.add(id.m_7916_());
            }
            ListTag markers = in.m_128437_("markers", 10);
            for (int i = 0; i < markers.size(); i++) {
                // Each marker position is kept as a packed long under pos and unpacked with
                // BlockPos.m_122022_; the property id is kept under plot.
                state.markers.put(BlockPos.m_122022_(markers.m_128728_(i).m_128454_("pos")),
                    markers.m_128728_(i).m_128461_("plot"));
            }
            List<Plot> loaded = new ArrayList<>();
            ListTag list = in.m_128437_("plots", 10);
            for (int i = 0; i < list.size(); i++) {
                loaded.add(Plot.geometry(list.m_128728_(i)));
            }
            // Kept unmodifiable, like the lists that refresh installs.
            state.plots = List.copyOf(loaded);
            return state;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag out) {
            ListTag list = new ListTag();
            for (Plot plot : plots) {
                list.add(plot.geometry());
            }
            out.m_128365_("plots", list);
            ListTag marks = new ListTag();
            markers.forEach((pos, plot) -> {
                CompoundTag mark = new CompoundTag();
                mark.m_128356_("pos", pos.m_121878_());
                mark.m_128359_("plot", plot);
                marks.add(mark);
            });
            out.m_128365_("markers", marks);
            CompoundTag baselines = new CompoundTag();
            // Each survey is nested under its tenancy id as the key.
            surveys.forEach((tenancy, survey) -> baselines.m_128365_(tenancy, survey.save()));
            out.m_128365_("surveys", baselines);
            ListTag reported = new ListTag();
            for (String tenancy : recorded) {
                reported.add(StringTag.m_129297_(tenancy));
            }
            out.m_128365_("recorded", reported);
            return out;
        }
    }

    /**
     * The live snapshot. setPlots replaces it wholesale and it is never modified in place, so a
     * reader iterates a stable list. It starts empty and is seeded from saved geometry on the
     * first enabled tick.
     */
    private static volatile List<Plot> plots = List.of();
    /** Footprints of sealed properties. */
    private static volatile List<Plot> sealedPlots = List.of();

    /** True if {@code pos} lies inside a sealed property's footprint (server side only). */
    public static boolean sealedAt(Level level, BlockPos pos) {
        // Reads the volatile field once, so the emptiness test and the loop see the same list.
        List<Plot> sealed = sealedPlots;
        // Like registeredAt, this ignores freshness and the registry's enabled flag, so any sealed
        // footprint in the current snapshot counts, even a stale one.
        if (sealed.isEmpty() || level == null || level.f_46443_
                || !ENABLED.get()) {
            return false;
        }
        // The dimension key's location as a string, the same form that Plot.dim is compared
        // against.
        String dim = level.m_46472_().m_135782_().toString();
        for (Plot plot : sealed) {
            if (plot.contains(dim, pos)) {
                return true;
            }
        }
        return false;
    }

    /** True if {@code pos} lies in any registered footprint (server side only). */
    public static boolean registeredAt(Level level,
            BlockPos pos) {
        // Any footprint in the current snapshot counts, whether or not grants are currently
        // honoured.
        if (level == null || level.f_46443_
                || !ENABLED.get() || plots.isEmpty()) {
            return false;
        }
        return at(level, pos) != null;
    }

    /**
     * Cancels a piston move that touches a registered footprint other than
     * the one the piston stands in.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void piston(PistonEvent.Pre event) {
        // Neither freshness nor the registry's enabled flag is checked, so the last known
        // footprints keep protecting property through a registry outage.
        if (!ENABLED.get() || plots.isEmpty()
                || !(event.getLevel() instanceof Level level)
                || level.f_46443_) {
            return;
        }
        BlockPos base = event.getPos();
        // Null when the piston stands outside every footprint. In that case any touched cell
        // inside any footprint cancels the move.
        Plot home = at(level, base);
        List<BlockPos> touched = new ArrayList<>();
        Direction facing = event.getDirection();
        touched.add(base.m_121945_(facing)); // the head's destination cell
        PistonStructureResolver plan = event.getStructureHelper();
        // Only when the resolver's m_60422_ call returns true are its lists added: each moved
        // position, the cell one step along m_155942_ from it, and every position from m_60437_.
        // Otherwise only the head cell is checked.
        if (plan != null && plan.m_60422_()) {
            Direction dir = plan.m_155942_();
            for (BlockPos moved : plan.m_60436_()) {
                touched.add(moved);
                touched.add(moved.m_121945_(dir));
            }
            touched.addAll(plan.m_60437_());
        }
        for (BlockPos pos : touched) {
            Plot was = at(level, pos);
            // Compares identity, since home and was are both elements of the snapshot. Example: a
            // piston in plot A whose moved block would land in plot B gets B here, and the move is
            // cancelled; a piston whose touched cells all lie in A, or in no footprint, passes.
            if (was != null && was != home) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * Rented needs a non-empty tenancy and a tenure of exactly rented or leased. Plots restored
     * from save fail this, because both fields are empty there.
     */
    private static boolean rented(Plot plot) {
        return !plot.tenancy.isEmpty()
            && (plot.tenure.equals("rented") || plot.tenure.equals("leased"));
    }

    /**
     * Surveys every rented interior not yet surveyed and records each
     * tenancy's survey until it is confirmed; forgets tenancies no longer
     * rented.
     */
    private static void survey(MinecraftServer server) {
        // Nothing can be recorded before tick has bound the store.
        if (state == null) {
            return;
        }
        // Tenancies still rented in this snapshot; every other tenancy is pruned at the end.
        // survey runs only while the snapshot is fresh, so a restored plot list with empty
        // tenancies never causes a prune.
        Set<String> live = new HashSet<>();
        for (Plot plot : plots) {
            if (!rented(plot)) {
                continue;
            }
            live.add(plot.tenancy);
            Damage.Survey known = state.surveys.get(plot.tenancy);
            if (known != null) {
                // Surveyed earlier but not yet recorded: record it again.
                if (!state.recorded.contains(plot.tenancy)) {
                    String tenancy = plot.tenancy;
                    // The completion callback is moved to the server thread and marks the state
                    // dirty only when add reports a new entry. A tenancy is offered for recording
                    // again on each pass, every 100 ticks, until that callback lands.
                    Damage.record(tenancy, known,
                        () -> AurenServer.onServerThread(server, () -> {
                            if (state != null && state.recorded.add(tenancy)) {
                                state.m_77762_();
                            }
                        }));
                }
                continue;
            }
            // Parses the plot's dimension string back into a level key. A dimension the server
            // does not have yields null.
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, new ResourceLocation(plot.dim)));
            if (level == null) {
                continue; // dimension absent: try again later
            }
            // Null means the interior is not loaded. The tenancy then stays unsurveyed and is
            // tried again on the next pass.
            Damage.Survey taken = Damage.survey(level, plot.x1, plot.x2,
                plot.z1, plot.z2, plot.floor, plot.ceiling);
            if (taken == null) {
                continue; // interior not loaded: try again later
            }
            // The survey is stored and saved before the record call. If recording never completes,
            // later passes take the known branch and retry recording without surveying again.
            state.surveys.put(plot.tenancy, taken);
            state.m_77762_();
            String tenancy = plot.tenancy;
            Damage.record(tenancy, taken,
                () -> AurenServer.onServerThread(server, () -> {
                    if (state != null && state.recorded.add(tenancy)) {
                        state.m_77762_();
                    }
                }));
        }
        // retainAll returns true only when it removed something, so the state is saved only after
        // a real prune. Example: when a tenancy ends, it drops out of live and both its survey and
        // its recorded entry go.
        boolean pruned = state.surveys.keySet().retainAll(live);
        pruned |= state.recorded.retainAll(live);
        if (pruned) {
            state.m_77762_();
        }
    }

    /** At most one build-job call in flight. */
    private static boolean countingBuilds;

    /** Counts the blocks of every property with an open build job and reports them. */
    private static void buildJobs(MinecraftServer server) {
        // The flag is cleared in whenComplete, which runs on success and on failure, so a failed
        // call does not block later rounds.
        if (countingBuilds) {
            return;
        }
        countingBuilds = true;
        AurenHttp.post("/api/mc/land", Map.of("action", "build_jobs"))
            .whenComplete((result, error) -> AurenServer.onServerThread(server, () -> {
                countingBuilds = false;
                // Anything other than an Ok with a jobs array ends the round without reporting.
                if (!(result instanceof ApiResult.Ok<JsonObject> ok)
                        || ok.body() == null || !ok.body().has("jobs")) {
                    return;
                }
                for (JsonElement element : ok.body().getAsJsonArray("jobs")) {
                    String propertyId = element.getAsJsonObject().get("property").getAsString();
                    // Jobs for properties missing from the current snapshot are skipped.
                    Plot plot = plots.stream().filter(p -> p.id.equals(propertyId))
                        .findFirst().orElse(null);
                    if (plot == null) {
                        continue;
                    }
                    ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                        Registries.f_256858_, new ResourceLocation(plot.dim)));
                    if (level == null) {
                        continue;
                    }
                    // A negative count means the area was not loaded. Nothing is sent for it, and
                    // the job is counted again on a later round if the registry still lists it.
                    int count = Damage.count(level, plot.x1, plot.x2,
                        plot.z1, plot.z2, plot.floor, plot.ceiling);
                    if (count < 0) {
                        continue; // not loaded: report nothing
                    }
                    // The answer to this post is not read.
                    AurenHttp.post("/api/mc/land", Map.of("action", "build_count",
                        "property", propertyId, "blocks", count));
                }
            }));
    }

    /**
     * Records a block broken inside a rented property by one of its holders
     * or builders against the tenancy's survey. The break itself goes ahead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(BlockEvent.BreakEvent event) {
        // Runs at LOWEST, after breakBlock at HIGHEST. The isCanceled check keeps refused breaks
        // from being recorded.
        if (event.isCanceled() || !ENABLED.get() || state == null
                || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        Plot plot = at(player, event.getPos());
        if (plot == null || !rented(plot)) {
            return;
        }
        String holder = AurenServer.activeCharacterId(player.m_20148_()).orElse("");
        // Only holders and builders have breaks recorded against the tenancy; breaks by anyone
        // else pass through untouched here.
        if (!plot.holders.contains(holder) && !plot.builders.contains(holder)) {
            return;
        }
        Damage.Survey baseline = state.surveys.get(plot.tenancy);
        if (baseline == null) {
            // Without a survey there is no baseline to compare against, so nothing is recorded
            // until survey has run for this tenancy.
            return; // not surveyed yet
        }
        Damage.broken(player, plot.tenancy, baseline, event.getPos(), event.getState());
        state.m_77762_();
    }

    /**
     * Explosions leave registered property alone: its blocks, hanging
     * entities and armor stands are taken off the affected lists.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // Not gated on freshness or the registry's enabled flag, so footprints from the last
        // snapshot, or from save, keep shielding property.
        if (!ENABLED.get() || plots.isEmpty() || level.f_46443_) {
            return;
        }
        // Blocks are filtered by their own position. Entities are filtered by the block position
        // they stand in, and only hanging entities and armor stands, so other entities inside a
        // footprint still take damage.
        event.getAffectedBlocks().removeIf(pos -> at(level, pos) != null);
        event.getAffectedEntities().removeIf(entity ->
            (entity instanceof HangingEntity
                    || entity instanceof ArmorStand)
                && at(level, entity.m_20183_()) != null);
    }

    /**
     * Null until the first enabled tick binds it, and again after reset.
     */
    private static State state;
    /**
     * Set by the first good refresh; until then decision and entityDecision return false for every
     * position.
     */
    private static boolean initialized;
    /**
     * The registry's own enabled flag from the last good snapshot. While it is false, the grant
     * checks return null and leave events alone.
     */
    private static boolean serverEnabled;
    /**
     * System.nanoTime of the last good snapshot, which starts the freshness window.
     */
    private static long observed;
    /**
     * The in-flight rights call, so refresh never runs two polls at once.
     */
    private static CompletableFuture<?> request;

    private LandAccess() {}

    /** Periodic land jobs, run on the server tick. */
    public static void tick(MinecraftServer server) {
        // While the switch is off, nothing runs and state stays unbound.
        if (!ENABLED.get()) {
            return;
        }
        if (state == null) {
            // Binds the overworld data store under the name auren_land_boundaries, loading saved
            // state or creating an empty one. The live plots are then seeded from the saved
            // geometry.
            state = server.m_129783_().m_8895_().m_164861_(
                    State::load, State::new, "auren_land_boundaries");
            setPlots(state.plots);
        }
        // The remainders offset the jobs within their cycles. Example: at tick 1219, 1219 % 40 is
        // 19, so the registry is polled; at tick 1239 the remainder is 39, so the signs are
        // rewritten.
        if (server.m_129921_() % 40 == 19) {
            refresh(server);
        }
        // Rewrite registered signs whose text no longer matches.
        if (server.m_129921_() % 40 == 39) {
            markers(server);
        }
        // Surveyor's-rod outlines.
        if (server.m_129921_() % 10 == 5) {
            outlines(server);
        }
        // Jobs that act on grants wait for a fresh snapshot with the registry enabled.
        // Damage.flush and the two retry jobs below run regardless.
        if (server.m_129921_() % 600 == 300 && fresh() && serverEnabled) {
            Belongings.recover(server);
        }
        if (server.m_129921_() % 100 == 50 && fresh() && serverEnabled) {
            survey(server);
        }
        if (server.m_129921_() % 600 == 0) {
            Damage.flush(server);
        }
        if (server.m_129921_() % 1200 == 600) {
            RentGoods.retry(server);
        }
        if (server.m_129921_() % 1200 == 700) {
            ShopChests.retry(server);
        }
        if (server.m_129921_() % 1200 == 900 && fresh() && serverEnabled) {
            buildJobs(server);
        }
    }

    /**
     * Polls the registry for rights. It is called every 40 ticks and after each let or unlet
     * reply.
     */
    private static void refresh(MinecraftServer server) {
        // A poll still running suppresses this one, so slow answers never stack up.
        if (request != null && !request.isDone()) {
            return;
        }
        request = AurenHttp.post("/api/mc/land", Map.of("action", "rights"))
            .thenAccept(result -> AurenServer.onServerThread(server, () -> {
                if (result instanceof ApiResult.Ok<JsonObject> ok) {
                    try {
                        // One malformed plot discards the whole list before anything is installed.
                        // A missing enabled field fails only after the list is installed, and then
                        // initialized and observed stay unchanged.
                        List<Plot> next = new ArrayList<>();
                        for (JsonElement element : ok.body().getAsJsonArray("plots")) {
                            next.add(Plot.read(element.getAsJsonObject()));
                        }
                        setPlots(List.copyOf(next));
                        serverEnabled = ok.body().get("enabled").getAsBoolean();
                        initialized = true;
                        observed = System.nanoTime();
                        // Record equality includes the grant sets, so a registry change to holders
                        // or builders alone also marks the saved geometry dirty.
                        if (!state.plots.equals(plots)) {
                            state.plots = plots;
                            state.m_77762_();
                        }
                    } catch (RuntimeException failure) {
                        // Initialized and observed keep their old values, so fresh() lapses five
                        // seconds after the last good snapshot.
                        AurenMod.LOG.warn("Auren land: invalid registry snapshot");
                    }
                }
                // A failure keeps the last snapshot; fresh() lets it expire.
            }));
    }

    /** Forgets everything the land subsystem knows. */
    public static void reset() {
        // Clearing plots also clears the sealed subset, so sealedAt, piston and explosion checks
        // stop matching at once.
        setPlots(List.of());
        initialized = false;
        serverEnabled = false;
        observed = 0;
        request = null;
        state = null; // rebound from the overworld store on the next tick
    }

    /** Keeps the sealed subset pre-filtered for sealedAt. */
    private static void setPlots(List<Plot> next) {
        // Both fields are written together, so sealedPlots is always the sealed subset of the list
        // just installed.
        plots = next;
        sealedPlots = next.stream().filter(Plot::sealed).toList();
    }

    /**
     * A linear scan in which the first footprint in snapshot order wins where footprints overlap.
     */
    private static Plot at(Level level, BlockPos pos) {
        String dim = level.m_46472_().m_135782_().toString();
        for (Plot plot : plots) {
            if (plot.contains(dim, pos)) {
                return plot;
            }
        }
        return null;
    }

    /**
     * The same scan as the Level overload, taking the dimension from the player's current level.
     */
    private static Plot at(ServerPlayer player, BlockPos pos) {
        String dim = player.m_284548_().m_46472_().m_135782_().toString();
        for (Plot plot : plots) {
            if (plot.contains(dim, pos)) {
                return plot;
            }
        }
        return null;
    }

    private static boolean fresh() {
        // Compares the difference of two nanoTime values, not the values themselves, which keeps
        // the test right across wraparound. Example: with a poll every 40 ticks (about two seconds
        // at the usual tick rate), one failed poll leaves the snapshot fresh, and a second failed
        // poll lets it lapse.
        return initialized && System.nanoTime() - observed < FRESH_NANOS;
    }

    /**
     * The registry's answer for an action by this player at a position:
     * false refuses; true or null leave the event alone. Null when land
     * rights are off or the position lies outside every footprint.
     */
    public static Boolean decision(ServerPlayer player, BlockPos pos, String action) {
        if (!ENABLED.get()) {
            return null;
        }
        // This is checked before the footprint lookup, so until the first good snapshot everything
        // is refused everywhere, inside footprints or not.
        if (!initialized) {
            return false;
        }
        if (!serverEnabled) {
            return null;
        }
        // Outside every footprint, the land rules have no say.
        Plot plot = at(player, pos);
        if (plot == null) {
            return null;
        }
        if (!fresh()) {
            return false; // registry not seen recently: refuse
        }
        String character = AurenServer.activeCharacterId(player.m_20148_()).orElse("");
        // Whether the target block counts as a container. In sealed property, containers go to
        // keepers rather than builders.
        boolean container = player.m_284548_().m_8055_(pos).m_155947_();
        if (action.equals("build")) {
            // Building needs builder rights and, in sealed property, never reaches a container.
            // Example: a builder breaking a chest in a sealed plot gets false.
            return plot.builders.contains(character)
                   && !(plot.sealed && container);
        }
        // Gaming tables in an inn are open to everyone.
        if (plot.kind.equals("inn")
                && player.m_284548_().m_8055_(pos)
                    .m_60713_(WedeRegistry.GAMING_TABLE.get())) {
            return true;
        }
        // Shop chests in a shop or stall are open to everyone.
        if ((plot.kind.equals("shop") || plot.kind.equals("stall"))
                && player.m_284548_().m_8055_(pos)
                    .m_60713_(WedeRegistry.SHOP_CHEST.get())) {
            return true;
        }
        // In sealed property, containers go to keepers and other blocks to builders. In unsealed
        // property, every use needs builder rights.
        return plot.sealed && container ? plot.keepers.contains(character)
                : plot.builders.contains(character);
    }

    /**
     * Same as decision, for interacting with an entity. Item frames in
     * sealed property are kept for its keepers; inn dealers are open to all.
     */
    public static Boolean entityDecision(ServerPlayer player, Entity target) {
        if (!ENABLED.get()) {
            return null;
        }
        if (!initialized) {
            return false;
        }
        if (!serverEnabled) {
            return null;
        }
        Plot plot = at(player, target.m_20183_());
        if (plot == null) {
            return null;
        }
        if (!fresh()) {
            return false;
        }
        // Dealers are checked before the character lookup, so inn dealers stay open even to
        // players with no active character.
        if (plot.kind.equals("inn") && GamingTables.isDealer(target)) {
            return true;
        }
        String character = AurenServer.activeCharacterId(player.m_20148_()).orElse("");
        // Only item frames are reserved for keepers. Other entities in sealed property follow
        // builder rights.
        if (plot.sealed && target instanceof ItemFrame) {
            return plot.keepers.contains(character);
        }
        return plot.builders.contains(character);
    }

    /** Refusals at the HIGHEST priority. Grants never touch the event. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        // FALSE.equals ignores both null and true, so grants and positions outside the rules never
        // touch the event.
        if (event.getPlayer() instanceof ServerPlayer player
            && Boolean.FALSE.equals(decision(player, event.getPos(), "build"))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
            && Boolean.FALSE.equals(decision(player, event.getPos(), "build"))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
            && Boolean.FALSE.equals(decision(player, event.getPos(), "use"))) {
            event.setCanceled(true);
        }
    }

    /** Both entity interaction events are checked. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player
            && Boolean.FALSE.equals(entityDecision(player, event.getTarget()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity() instanceof ServerPlayer player
            && Boolean.FALSE.equals(entityDecision(player, event.getTarget()))) {
            event.setCanceled(true);
        }
    }

    /** /land here: the property under the player, with a link to its page. */
    public static void describe(ServerPlayer player) {
        // Messages are chosen in this order: switch off, stale snapshot, registry disabled,
        // nothing visible here, then the description. A hidden property reads as no property to
        // those not allowed to see it.
        Plot plot = at(player, player.m_20183_());
        if (!ENABLED.get()) {
            player.m_213846_(Component.m_237113_(
                    "The land books are not kept on this server."));
        } else if (!fresh()) {
            player.m_213846_(Component.m_237113_(
                    "The land books are being checked."));
        } else if (!serverEnabled) {
            player.m_213846_(Component.m_237113_(
                    "The town\u2019s land service is closed."));
        } else if (plot == null || !shown(player, plot)) {
            player.m_213846_(Component.m_237113_(
                    "No registered property here."));
        } else {
            // The property line links to its page under the configured API base URL.
            player.m_213846_(Component.m_237113_("Property "
                    + plot.id + " \u00b7 " + plot.kind + " \u00b7 "
                    + offer(plot) + ". Ask the hall in "
                    + plot.town + ".").m_130938_(style ->
                    style.m_131142_(new ClickEvent(
                            ClickEvent.Action.OPEN_URL,
                            AurenConfig.apiBaseUrl()
                            + "/land/" + plot.id))));
        }
    }

    /** Hidden properties are shown only to staff and to those who may build there. */
    private static boolean shown(ServerPlayer player, Plot plot) {
        // The property is shown if it is visible, if the player passes the m_20310_(2) check, or
        // if the active character is a builder.
        return plot.visible || player.m_20310_(2)
            || plot.builders.contains(
                AurenServer.activeCharacterId(player.m_20148_()).orElse(""));
    }

    /** The property's terms, for the sign and /land here. */
    static String offer(Plot plot) {
        // A seal overrides the status entirely.
        if (plot.sealed) {
            return "Sealed for the last holder";
        }
        return switch (plot.status) {
            // Rent and price are registry strings parsed as long and formatted by Market.coin; an
            // empty string shows no amount. Example: for_rent with rent 250 gives "For rent: "
            // followed by Market.coin(250) and " a week".
            case "for_rent" -> "For rent"
                    + (plot.rent.isEmpty() ? "" : ": "
                    + Market.coin(Long.parseLong(plot.rent)) + " a week");
            case "for_sale" -> "For sale"
                    + (plot.price.isEmpty() ? "" : ": "
                    + Market.coin(Long.parseLong(plot.price)));
            case "withheld" -> "Withheld by the town";
            case "held" -> "Held";
            case "abandoned" -> "Abandoned";
            // Other statuses are shown with spaces for underscores.
            default -> plot.status.replace('_', ' ');
        };
    }

    /** /land marker: binds the sign the player looks at to the property it stands in or beside. */
    private static void bindMarker(ServerPlayer player) {
        // The looked-at block comes from a pick with reach 6.0 and must hold a sign block entity.
        if (!(player.m_19907_(6.0, 0.0F, false) instanceof BlockHitResult hit)
                || !(player.m_284548_().m_7702_(hit.m_82425_())
                     instanceof SignBlockEntity)) {
            player.m_213846_(Component.m_237113_(
                    "Look at a sign at the door or corner of the property."));
            return;
        }
        if (player.m_284548_() != player.f_8924_.m_129783_()) {
            // Markers are only rewritten in the overworld.
            player.m_213846_(Component.m_237113_(
                    "Markers are kept in the overworld only."));
            return;
        }
        BlockPos sign = hit.m_82425_();
        // near accepts signs up to two blocks outside a footprint, so a sign at the door or corner
        // still binds.
        Plot plot = near(player.m_284548_(), sign);
        String character = AurenServer.activeCharacterId(player.m_20148_()).orElse("");
        // Binding needs a fresh snapshot with the registry enabled, and a property found by near.
        if (!fresh() || !serverEnabled || plot == null) {
            player.m_213846_(Component.m_237113_(
                    "That sign is not at a registered property, or the land books are away."));
        } else if (!player.m_20310_(2) && !plot.builders.contains(character)) {
            player.m_213846_(Component.m_237113_(
                    "Only those who may build here, or staff, can mark this property."));
        } else {
            // Keyed by the sign position, so rebinding a sign replaces its property. The first
            // write happens now rather than on the next markers pass.
            state.markers.put(sign.m_7949_(), plot.id);
            state.m_77762_();
            writeMarker(player.m_284548_(), sign, plot);
            player.m_213846_(Component.m_237113_(
                    "The sign now marks property " + plot.id + "."));
        }
    }

    /** A registered plot that contains, or lies within two blocks of, a position. */
    private static Plot near(Level level, BlockPos pos) {
        Plot inside = at(level, pos);
        if (inside != null) {
            return inside;
        }
        String dim = level.m_46472_().m_135782_().toString();
        // Example: a plot spanning x 10 to 20 also claims a sign at x 22 but not one at x 23, and
        // the same applies on z and y. The first plot in snapshot order within the slack wins.
        int slack = 2;
        for (Plot plot : plots) {
            if (plot.dim.equals(dim)
                    && pos.m_123341_() >= plot.x1 - slack && pos.m_123341_() <= plot.x2 + slack
                    && pos.m_123343_() >= plot.z1 - slack && pos.m_123343_() <= plot.z2 + slack
                    && pos.m_123342_() >= plot.floor - slack && pos.m_123342_() <= plot.ceiling + slack) {
                return plot;
            }
        }
        return null;
    }

    private static void writeMarker(ServerLevel level, BlockPos pos, Plot plot) {
        if (!(level.m_7702_(pos)
                instanceof SignBlockEntity sign)) {
            return;
        }
        // The scheme is stripped, so the fourth line reads the rest of the base URL, then /land/
        // and the id.
        String url = AurenConfig.apiBaseUrl().replaceFirst("^https?://", "")
                + "/land/" + plot.id;
        String[] lines = {"Property " + plot.id, offer(plot), plot.town, url};
        SignText text = new SignText();
        // The text is rebuilt line by line, keeping the object returned by each m_276913_ call.
        for (int i = 0; i < 4; i++) {
            text = text.m_276913_(i, Component.m_237113_(lines[i]));
        }
        // Leave the sign alone when it already shows these lines and is waxed.
        SignText current = sign.m_277142_();
        boolean same = true;
        // Compares only the front text, read with m_277138_(i, false), as plain strings. The loop
        // stops at the first difference.
        for (int i = 0; i < 4 && same; i++) {
            same = current.m_277138_(i, false).getString().equals(lines[i]);
        }
        // A sign with matching text that is not yet waxed is still rewritten, so that it gets
        // locked.
        if (same && sign.m_277118_()) {
            return;
        }
        sign.m_276956_(text, true); // front side
        sign.m_277031_(true);       // lock against player edits
        // After the block entity is marked changed, the level is notified through m_7260_ with the
        // sign's own state as both old and new, flag 3.
        sign.m_6596_();
        level.m_7260_(pos, sign.m_58900_(), sign.m_58900_(), 3);
    }

    private static void markers(MinecraftServer server) {
        if (state == null || state.markers.isEmpty() || !fresh()) {
            return; // only with a fresh registry
        }
        // An explicit iterator lets entries be removed during the pass.
        var iterator = state.markers.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // Markers are bound in the overworld only, so every position is read there.
            ServerLevel level = server.m_129783_();
            BlockPos pos = entry.getKey();
            // Markers in unloaded chunks are kept and checked on a later pass.
            if (!level.m_46749_(pos)) {
                continue; // chunk not loaded
            }
            Plot plot = plots.stream().filter(p -> p.id.equals(entry.getValue()))
                    .findFirst().orElse(null);
            if (plot == null
                    || !(level.m_7702_(pos)
                         instanceof SignBlockEntity)) {
                iterator.remove(); // property left the book or sign was
                state.m_77762_();  // broken: the mark ends with them
                continue;
            }
            writeMarker(level, pos, plot);
        }
    }

    /**
     * Draws the outlines of shown properties near each player holding a
     * surveyor's rod, in their own dimension, at most 800 particles per player.
     */
    private static void outlines(MinecraftServer server) {
        // Outlines need a fresh snapshot with the registry enabled.
        if (!fresh() || !serverEnabled) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // The rod counts in either hand.
            if (!player.m_21205_().m_150930_(WedeRegistry.SURVEYORS_ROD.get())
                    && !player.m_21206_().m_150930_(WedeRegistry.SURVEYORS_ROD.get())) {
                continue;
            }
            String dim = player.m_284548_().m_46472_().m_135782_().toString();
            String me = AurenServer.activeCharacterId(player.m_20148_()).orElse("");
            int budget = 800;
            for (Plot plot : plots) {
                if (!plot.dim.equals(dim) || !shown(player, plot)) {
                    continue;
                }
                // The horizontal gap from the player to the plot's outer edges, which run from x1
                // to x2 + 1 and from z1 to z2 + 1; it is zero inside. Example: with x1 = 120 and
                // the player at x 100, dx is 20; with x2 = 125 and the player at x 130, dx is 130
                // - 125 - 1 = 4.
                double dx = Math.max(0, Math.max(plot.x1 - player.m_20185_(),
                        player.m_20185_() - plot.x2 - 1));
                double dz = Math.max(0, Math.max(plot.z1 - player.m_20189_(),
                        player.m_20189_() - plot.z2 - 1));
                // Plots more than 48 blocks away horizontally are skipped.
                if (dx * dx + dz * dz > 48 * 48) {
                    continue;
                }
                // blue = may build, grey = sealed, green = for sale,
                // yellow = for rent, red = anything else.
                Vector3f rgb = plot.builders.contains(me) ? new Vector3f(0.2f, 0.55f, 1.0f)
                        : plot.sealed ? new Vector3f(0.55f, 0.55f, 0.55f)
                        : plot.status.equals("for_sale") ? new Vector3f(0.2f, 0.9f, 0.3f)
                        : plot.status.equals("for_rent") ? new Vector3f(0.95f, 0.85f, 0.2f)
                        : new Vector3f(0.9f, 0.2f, 0.2f);
                // The colour comes from the first matching case above, so builder rights outrank
                // the seal, and the seal outranks the status.
                DustParticleOptions line = new DustParticleOptions(rgb, 1.0f);
                // The outline height follows the player but is clamped to the footprint. Example:
                // floor 64, ceiling 80 and the player at y 90 give y 80.2.
                double y = Math.max(plot.floor, Math.min(plot.ceiling, player.m_20186_())) + 0.2;
                // Each step emits two particles and takes 2 from the budget. Example: a plot from
                // x 0 to 9 and z 0 to 9 takes 11 steps per loop, 44 particles in all.
                for (int x = plot.x1; x <= plot.x2 + 1 && budget > 0; x++, budget -= 2) {
                    player.m_284548_().m_8624_(player, line, true,
                            x, y, plot.z1, 1, 0, 0, 0, 0);
                    player.m_284548_().m_8624_(player, line, true,
                            x, y, plot.z2 + 1, 1, 0, 0, 0, 0);
                }
                for (int z = plot.z1; z <= plot.z2 + 1 && budget > 0; z++, budget -= 2) {
                    player.m_284548_().m_8624_(player, line, true,
                            plot.x1, y, z, 1, 0, 0, 0, 0);
                    player.m_284548_().m_8624_(player, line, true,
                            plot.x2 + 1, y, z, 1, 0, 0, 0, 0);
                }
                // Once the budget runs out, the remaining plots are skipped for this player; the
                // next player starts again at 800.
                if (budget <= 0) {
                    break;
                }
            }
        }
    }

    /** Passes logins on to RentGoods. */
    public static void onLogin(ServerPlayer player) {
        if (ENABLED.get()) {
            RentGoods.onLogin(player);
        }
    }

    /** A shop property and its holders. */
    public record Shop(String property, Set<String> holders) {}

    /** The shop or stall at {@code pos}; null when there is none or the registry is not fresh. */
    public static Shop shopAt(Level level, BlockPos pos) {
        // Returns null on a stale snapshot, so callers never get outdated holders.
        if (!ENABLED.get() || !fresh() || !serverEnabled) {
            return null;
        }
        Plot plot = at(level, pos);
        return plot != null
                && (plot.kind.equals("shop") || plot.kind.equals("stall"))
                ? new Shop(plot.id, plot.holders) : null;
    }

    /** /land rent [property]: opens rent in goods for the character's rented property, at a depot. */
    private static int rent(ServerPlayer player, String property) {
        String character = AurenServer.activeCharacterId(player.m_20148_()).orElse("");
        // A missing character gets the same answer as a stale snapshot.
        if (!fresh() || !serverEnabled || character.isEmpty()) {
            player.m_213846_(Component.m_237113_("The land books are being checked."));
            return 0;
        }
        if (!RentGoods.atDepot(player)) {
            player.m_213846_(Component.m_237113_("Rent in goods is paid at a town depot."));
            return 0;
        }
        // Matches the rented plots that the character holds, narrowed to the named id when one is
        // given.
        List<Plot> rented = plots.stream().filter(plot -> plot.holders.contains(character)
                && rented(plot) && (property == null || plot.id.equals(property))).toList();
        // Exactly one match is needed. Example: with rented plots P1 and P2 and no argument, the
        // reply is "Name the property: /land rent P1, /land rent P2".
        if (rented.size() != 1) {
            player.m_213846_(Component.m_237113_(rented.isEmpty()
                    ? "This character rents no property here."
                    : "Name the property: " + String.join(", ", rented.stream()
                        .map(plot -> "/land rent " + plot.id).toList())));
            return 0;
        }
        RentGoods.open(player, rented.get(0).id, character);
        return 1;
    }

    /**
     * Builds the /land tree. The root's requires predicate reads the switch, so every subcommand
     * is unavailable while it is off.
     */
    public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("land")
            .requires(source -> ENABLED.get());
        root.then(Commands.m_82127_("here").executes(context -> {
            describe(context.getSource().m_81375_());
            return 1;
        }));
        // Keepers move the goods out of a sealed property to the market.
        root.then(Commands.m_82127_("belongings").executes(context -> {
            // Belongings.containers gets the player's level and the plot's box bounds, and the
            // move is posted with the tag to_market.
            ServerPlayer player = context.getSource().m_81375_();
            Plot plot = at(player, player.m_20183_());
            String character = AurenServer.activeCharacterId(player.m_20148_()).orElse("");
            // Only a keeper of a sealed property, standing inside it with that character active,
            // may move its goods.
            if (!fresh() || !serverEnabled || plot == null || !plot.sealed
                    || !plot.keepers.contains(character)) {
                player.m_213846_(Component.m_237113_(
                    "Stand inside property sealed for you, with that character active."));
                return 0;
            }
            Belongings.move(player, plot.id, "to_market", Belongings.containers(
                player.m_284548_(), plot.x1, plot.x2, plot.z1, plot.z2,
                plot.floor, plot.ceiling));
            return 1;
        }));
        // An unsealed property without holders can be cleared for the town.
        root.then(Commands.m_82127_("clear").executes(context -> {
            ServerPlayer player = context.getSource().m_81375_();
            Plot plot = at(player, player.m_20183_());
            // Clearing needs an unsealed plot with no holders and a fresh, enabled snapshot.
            if (!fresh() || !serverEnabled || plot == null || plot.sealed
                    || !plot.holders.isEmpty()) {
                player.m_213846_(Component.m_237113_(
                    "Only an empty property whose seal has lapsed can be cleared."));
                return 0;
            }
            Belongings.move(player, plot.id, "town_clear", Belongings.containers(
                player.m_284548_(), plot.x1, plot.x2, plot.z1, plot.z2,
                plot.floor, plot.ceiling));
            return 1;
        }));
        // Without an argument, rent picks the only rented property; with one, it narrows the match
        // to that id.
        root.then(Commands.m_82127_("rent").executes(context ->
            rent(context.getSource().m_81375_(), null))
          .then(Commands.m_82129_("property", StringArgumentType.word())
            .executes(context -> rent(context.getSource().m_81375_(),
                StringArgumentType.getString(context, "property")))));
        root.then(Commands.m_82127_("marker").executes(context -> {
            bindMarker(context.getSource().m_81375_());
            return 1;
        }));
        // Staff only: shows the footprint count and whether grants are currently honoured.
        root.then(Commands.m_82127_("status")
            .requires(source -> source.m_6761_(2))
            .executes(context -> {
                context.getSource().m_288197_(() -> Component.m_237113_(
                        "Land books hold " + plots.size()
                        + " footprints. Grants are "
                        + (fresh() && serverEnabled ? "current." : "unavailable.")),
                    false);
                return 1;
            }));
        root.then(Commands.m_82127_("mine").executes(context -> {
            ServerPlayer player = context.getSource().m_81375_();
            String me = AurenServer.activeCharacterId(player.m_20148_()).orElse("");
            // Lists the plots the active character holds. Builders who are not holders see nothing
            // here.
            List<Plot> mine = plots.stream()
                    .filter(plot -> plot.holders.contains(me)).toList();
            if (!fresh()) {
                player.m_213846_(Component.m_237113_("The land books are being checked."));
            } else if (mine.isEmpty()) {
                player.m_213846_(Component.m_237113_("No land is registered for this character."));
            } else {
                for (Plot plot : mine) {
                    player.m_213846_(Component.m_237113_(
                            "Property " + plot.id + " in "
                            + plot.town + " \u00b7 " + plot.kind));
                }
            }
            return 1;
        }));
        // let and unlet share one body, and the literal is sent to the registry as the action.
        for (String action : List.of("let", "unlet")) {
            root.then(Commands.m_82127_(action).then(Commands.m_82129_(
                    "character", StringArgumentType.greedyString())
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    Plot plot = at(player, player.m_20183_());
                    String character = AurenServer.activeCharacterId(player.m_20148_())
                            .orElse(null);
                    // Any footprint the player stands in is accepted here. Whether the character
                    // may grant it is left to the registry's answer.
                    if (!fresh() || plot == null || character == null) {
                        player.m_213846_(Component.m_237113_(
                                "Stand inside your registered property with a character active."));
                        return 0;
                    }
                    // greedyString takes the rest of the line, so a guest name may contain spaces.
                    String guest = StringArgumentType.getString(context, "character");
                    AurenHttp.post("/api/mc/land", Map.of("action", action,
                            "mc", player.m_20148_().toString(),
                            "character", character,
                            "property", plot.id, "guest", guest))
                        .thenAccept(result -> AurenServer.onServerThread(player.f_8924_, () -> {
                            // Answer only while the same character is still active.
                            if (player.m_9232_() || !character.equals(
                                    AurenServer.activeCharacterId(player.m_20148_()).orElse(null))) {
                                return;
                            }
                            // A refusal shows the registry's reason when it gives one; any other
                            // non-Ok result reads as unreachable.
                            String line = result instanceof ApiResult.Ok<JsonObject>
                                    ? "The guest grant is recorded."
                                    : result instanceof ApiResult.Refused<?> refused
                                    && refused.reason() != null
                                    ? refused.reason()
                                    : "The land books could not be reached.";
                            player.m_213846_(Component.m_237113_(line));
                            // Refresh so the change shows without waiting for the next poll.
                            refresh(player.f_8924_);
                        }));
                    // Returns at once; the reply arrives later through the callback.
                    return 1;
                })));
        }
        // Registers the root with every subcommand attached.
        event.getDispatcher().register(root);
    }
}
