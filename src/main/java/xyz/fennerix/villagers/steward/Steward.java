/*
 * Runs the Crown steward on the server tick. The tick handler counts ticks against several
 * configured cadences and starts supply, roads, stonework, care and the main round, which all act
 * on each town from towns(). The round follows up plots already begun and asks the web app over
 * HTTP what to build next. Replies come back asynchronously and are handled on the server thread,
 * where begin() and tell() update the saved StewardData. Tick counters, in-progress sweeps and the
 * short activity log are static fields that live only as long as the server process. node() builds
 * the /steward commands, which reach the same methods directly.
 */
package xyz.fennerix.villagers.steward;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.villagers.AurenVillagers;

/**
 * The Crown's steward: it begins the plots the web app hands it, and keeps the
 * Crown towns supplied, cared for, kept up and their stonework done.
 *
 * The MineColonies half is in {@link Colonies}; this class only runs the loop
 * and talks to the web app.
 */
public final class Steward {
    /**
     * No instances are made; every member is static, so all the steward's state is shared across
     * the server and is reset only when the process restarts.
     */
    private Steward() {}

    /** Ticks since the last round; a round every {@code StewardConfig.MINUTES}. */
    private static int ticks = 0;
    /** Ticks since the last supply round; one every {@code StewardConfig.PROVIDE_SECONDS}. */
    private static int supplyTicks = 0;
    /** Ticks since the last care round; one every 600 ticks. */
    private static int careTicks = 0;
    /**
     * Ticks since the roads were last looked at; one look per
     * {@code RoadsConfig.SECONDS}. Held on this class and saved to nothing.
     */
    private static int roadTicks = 0;
    /** Requests answered since the start, for its status. */
    private static long supplied = 0;

    /** Whether MineColonies and auren are both loaded. */
    private static boolean able() {
        // Both mod ids are checked on every call, so tick() and the commands stop at once if
        // either mod is not loaded, and nothing in Colonies is touched.
        return ModList.get().isLoaded("minecolonies") && ModList.get().isLoaded("auren");
    }

    /**
     * Every server tick: the station pickup, then the steward's own cadences
     * while it is enabled.
     */
    public static void tick(MinecraftServer server) {
        // Without both mods nothing runs, not even the station pickup, and none of the counters
        // advance.
        if (!able()) return;
        // The station pickup runs on every tick whenever the mods are loaded, even when the
        // steward itself is switched off by StewardConfig.ENABLED.
        StationPickup.tick(server);
        if (!StewardConfig.ENABLED.get()) return;
        // The && short-circuits, so supplyTicks only counts while PROVIDE is on. Seconds are
        // turned into ticks at 20 per second: PROVIDE_SECONDS = 30 gives 600 ticks. A setting of 0
        // makes the test pass on every tick.
        if (StewardConfig.PROVIDE.get() && ++supplyTicks >= StewardConfig.PROVIDE_SECONDS.get() * 20) {
            // The counter is reset before supply() runs, so a failing supply still waits a full
            // interval before it is tried again.
            supplyTicks = 0;
            supply(server);
        }
        // Roads run on their own, longer cadence.
        if (RoadsConfig.ENABLED.get() && ++roadTicks >= RoadsConfig.SECONDS.get() * 20) {
            // roadTicks only advances while roads are enabled. RoadsConfig.SECONDS = 120 gives one
            // look every 2400 ticks.
            roadTicks = 0;
            for (String town : towns(server)) {
                // Each town has its own try, so one town's failure is logged and the other towns
                // are still looked at on the same pass.
                try {
                    String r = Colonies.road(server.m_129783_(), town);
                    // A null result means there is nothing to report, so only real road work
                    // reaches the staff log.
                    if (r != null) note(town + ": " + r);
                } catch (RuntimeException e) {
                    AurenVillagers.LOG.error("[steward] roads of {} failed", town, e);
                }
            }
        }
        // The works sweep is stepped every tick; {@link #works} skips a town
        // whose rest has not yet elapsed.
        if (WorksConfig.ENABLED.get()) {
            works(server);
        }
        // Care runs every 600 ticks, which is every 30 seconds at 20 ticks per second. The counter
        // only runs while CareConfig.ENABLED is true.
        if (CareConfig.ENABLED.get() && ++careTicks >= 600) {
            careTicks = 0;
            care(server);
        }
        // The main round's counter is reached on every enabled tick, because none of the blocks
        // above return early. MINUTES = 10 gives 10 * 20 * 60 = 12000 ticks between rounds.
        if (++ticks < StewardConfig.MINUTES.get() * 20 * 60) return;
        // The counter is reset before round() runs. The round's HTTP calls finish later, and the
        // next round is counted from this point rather than from when they finish.
        ticks = 0;
        // This is the only scheduled call of round(). The /steward now command calls it directly
        // without touching this counter.
        round(server);
    }

    /** The settlements the steward has in view: its config list plus the Crown
     * towns founded through it, without repeats (ignoring case). */
    public static List<String> towns(MinecraftServer server) {
        // The config list is copied into a new list so that the crown towns added below never
        // change the config value. Config names come first, in config order.
        List<String> all = new ArrayList<>((Collection) StewardConfig.TOWNS.get());
        // Crown towns are added in the order the saved data holds them. Each one is checked
        // against everything added so far, so repeated crown entries collapse too.
        for (String town : StewardData.get(server).crown) {
            // The match ignores case, and the first spelling wins: config "Ashford" with crown
            // "ashford" leaves only "Ashford". Duplicates inside the config list itself are not
            // checked.
            if (all.stream().noneMatch(t -> t.equalsIgnoreCase(town))) all.add(town);
        }
        // The list is built fresh on every call. Callers may change it freely, and every caller
        // sees towns founded or unfounded since its last call.
        return all;
    }

    /** What it did, so staff can see it. */
    private static final List<String> LOG = new ArrayList<>();

    /**
     * Records a line both in the mod's log and in the in-memory list that /steward status prints.
     */
    private static void note(String line) {
        AurenVillagers.LOG.info("[steward] {}", line);
        // Only the newest 12 lines are kept. Adding the 13th line removes the one at index 0, so
        // the list stays in order from oldest to newest.
        LOG.add(line);
        while (LOG.size() > 12) LOG.remove(0);
    }

    /**
     * The works sweep in progress, one per town that is being gone over right
     * now. A sweep lives here while it runs and is stepped a little on each
     * pass; when it finishes the town is visited again only after
     * {@link WorksConfig#REST_MINUTES}.
     */
    private static final java.util.Map<String, Stonework.Sweep> SWEEPS = new java.util.HashMap<>();
    /**
     * Holds the value of level.m_46467_() at the moment a town's sweep finished, failed, or turned
     * out to have nothing to do. works() compares against it to enforce the rest.
     */
    private static final java.util.Map<String, Long> SWEPT = new java.util.HashMap<>();
    /**
     * The summary text of each town's last finished sweep, kept only for /steward status. A town
     * that has never finished a sweep has no entry here.
     */
    private static final java.util.Map<String, String> LAST_SWEEP = new java.util.HashMap<>();

    /**
     * Step every town's stonework sweep a little. A town whose sweep has
     * finished, or that has no sweep to make, rests for
     * {@link WorksConfig#REST_MINUTES} before it is gone over again.
     */
    private static void works(MinecraftServer server) {
        // works() runs on every enabled tick, so the per-tick cost is one Stonework.step per town
        // with a sweep open. Towns that are resting cost only a map lookup.
        ServerLevel level = server.m_129783_();
        for (String town : towns(server)) {
            try {
                // A sweep in progress is looked up by the exact town string from towns(). A town
                // starts a new sweep only when none is open.
                Stonework.Sweep s = SWEEPS.get(town);
                if (s == null) {
                    Long last = SWEPT.get(town);
                    // Rest is measured in level.m_46467_() units at 1200 per minute. REST_MINUTES
                    // = 30 gives 36000, so a town stamped at 100000 is skipped until the value
                    // reaches 136000. A town with no stamp starts at once.
                    if (last != null && level.m_46467_() - last < WorksConfig.REST_MINUTES.get() * 1200L) continue;
                    // Colonies.sweep builds the sweep for the town's current state. Each sweep
                    // object is built once and then stepped over many ticks.
                    s = Colonies.sweep(level, town);
                    if (s == null) {
                        // No sweep to make still counts as a visit, so the town rests instead of
                        // being asked again on every tick.
                        SWEPT.put(town, level.m_46467_());
                        continue;
                    }
                    SWEEPS.put(town, s);
                }
                // Each step does only part of the work. The sweep carries its own progress and
                // sets done once it has reached the end.
                Stonework.step(level, s);
                if (s.done) {
                    // The sweep is removed before the timestamp is set, so the next call finds no
                    // sweep and falls into the rest check.
                    SWEEPS.remove(town);
                    SWEPT.put(town, level.m_46467_());
                    String what = s.faced + " blocks of bank faced, " + s.runes + " rune stone(s), " + s.lamps + " lamp(s)";
                    LAST_SWEEP.put(town, what);
                    // A sweep that only placed rune stones is recorded in LAST_SWEEP but is not
                    // put in the staff log. Only faced blocks or lamps make a log line.
                    if (s.faced + s.lamps > 0) note(town + ": stonework, " + what);
                }
            } catch (RuntimeException e) {
                AurenVillagers.LOG.error("[steward] stonework of {} failed", town, e);
                // On any exception the half-done sweep is dropped and the town is made to rest. A
                // town that keeps failing is therefore retried once per rest period, not on every
                // tick.
                SWEEPS.remove(town);
                SWEPT.put(town, level.m_46467_());
            }
        }
    }

    /**
     * One whole sweep of a town, to the end. For the {@code /steward test works}
     * command.
     */
    static String worksNow(MinecraftServer server, String town) {
        // The sweep is built and run entirely in this call, without touching SWEEPS or SWEPT. It
        // neither resets the town's rest nor ends a sweep that works() already has open.
        Stonework.Sweep s = Colonies.sweep(server.m_129783_(), town);
        // A null sweep is reported as "no town", the same null that works() treats as nothing to
        // sweep.
        if (s == null) return "no town";
        // The loop ends only when a step sets done, so the whole sweep runs inside one command on
        // the server thread.
        while (!s.done) {
            Stonework.step(server.m_129783_(), s);
        }
        return s.faced + " faced, " + s.runes + " runes, " + s.lamps + " lamps";
    }

    /**
     * Run each town's care round, and say what was done.
     */
    static String care(MinecraftServer server) {
        // The combined report is built as "town: what " for each town that had care work.
        StringBuilder all = new StringBuilder();
        for (String town : towns(server)) {
            try {
                // A null from Colonies.care means the town needed nothing, so it adds neither a
                // log line nor report text.
                String what = Colonies.care(server.m_129783_(), town);
                if (what != null) {
                    note(town + ": care, " + what);
                    all.append(town).append(": ").append(what).append(' ');
                }
            } catch (RuntimeException e) {
                AurenVillagers.LOG.error("[steward] care of {} failed", town, e);
            }
        }
        // trim() drops the trailing space from the last entry. With towns A and B both reporting,
        // the result is "A: x B: y"; with none it is "nothing to do".
        return all.length() == 0 ? "nothing to do" : all.toString().trim();
    }

    /**
     * Fill the town's open stock requests, every steward town. Returns how
     * many were answered.
     */
    static int supply(MinecraftServer server) {
        int n = 0;
        for (String town : towns(server)) {
            try {
                // The cap from PROVIDE_MOST is read fresh for each town and passed through
                // unchanged, so a config change takes effect on the next town.
                n += Colonies.supply(server.m_129783_(), town, StewardConfig.PROVIDE_MOST.get());
            } catch (RuntimeException e) {
                // A failing town adds nothing to n, and the towns after it are still supplied.
                AurenVillagers.LOG.error("[steward] supplying {} failed", town, e);
            }
        }
        // The running total counts both timed supply rounds and the /steward test supply command,
        // and is shown by /steward status.
        supplied += n;
        return n;
    }

    /** One round: follow up what is building, and build the next plot. */
    static void round(MinecraftServer server) {
        // StewardData is fetched once for the follow-up and upkeep steps. The HTTP callbacks fetch
        // it again when they run.
        ServerLevel level = server.m_129783_();
        StewardData data = StewardData.get(server);
        // Follow up what we began.
        for (StewardData.Begun b : new ArrayList<>(data.begun.values())) {
            // A plot stays at told 0 until the web app confirms "building". It is resent each
            // round until a reply arrives, and it is not checked for completion in the meantime.
            if (b.told() == 0) {
                // The web app has not yet heard that this plot is building.
                tell(server, b, "building");
                continue;
            }
            if (b.decoration()) {
                // A decoration has no level: once its chunk is loaded, ask the
                // colony whether it is done.
                if (level.m_7232_(b.hut().m_123341_() >> 4, b.hut().m_123343_() >> 4)
                        && Colonies.decorationDone(level, b.town(), b.hut())) tell(server, b, "built");
                continue;
            }
            // Colonies.level reports the hut's level. At least 1 means built, -1 means no hut, and
            // anything else, such as 0, leaves the plot waiting for a later round.
            int lv = Colonies.level(level, b.hut());
            if (lv >= 1) {
                // The plot stays in data.begun until the web app answers. If there is no reply,
                // the next round sees the built hut and sends "built" again.
                tell(server, b, "built");
            } else if (lv == -1) {
                // The hut is not there. The steward stops following the plot;
                // the web app still has it as building, for staff to decide.
                note("plot " + b.n() + " of " + b.town() + ": its hut is gone; left as building for staff to decide");
                // The plot is removed by its web app plot id, the same key that begin() and tell()
                // use.
                data.begun.remove(b.plot());
                // m_77762_() is called after every change to data.begun or data.crown in this
                // class.
                data.m_77762_();
            }
        }
        // With nothing building, let each town's upkeep order what it needs.
        if (StewardConfig.UPGRADE.get() && data.begun.isEmpty()) {
            for (String town : towns(server)) {
                try {
                    String what = Colonies.upgrade(level, town);
                    // A null from Colonies.upgrade means nothing was ordered, so only real orders
                    // are logged.
                    if (what != null) note(town + ": upkeep, ordered the " + what);
                } catch (RuntimeException e) {
                    AurenVillagers.LOG.error("[steward] upkeep of {} failed", town, e);
                }
            }
        }
        // Ask the web app what is due.
        for (String town : towns(server)) {
            // LinkedHashMap keeps the keys in insertion order in the body sent to AurenHttp.post.
            Map<String, Object> body = new LinkedHashMap();
            body.put("town", town);
            // The request runs asynchronously, and its result is moved back onto the server thread
            // before any steward state or Colonies is touched. Towns are asked in parallel and may
            // answer in any order.
            AurenHttp.post("/api/mc/town", body).thenAccept((result) -> AurenServer.onServerThread(server, () -> {
                // Any result other than ApiResult.Ok, whatever its cause, is logged the same way
                // as a missing "plots" field.
                if (!(result instanceof ApiResult.Ok<JsonObject>)) {
                    note(town + ": the web app did not answer");
                    return;
                }
                ApiResult.Ok<JsonObject> ok = (ApiResult.Ok) result;
                JsonObject o = ok.body();
                if (o == null || !o.has("plots")) {
                    note(town + ": the web app did not answer");
                    return;
                }
                // Each element of "plots" must be a JSON object. They are begun in array order, so
                // an earlier plot's outcome in the colony is in place before the next one is
                // tried.
                for (JsonElement e : o.getAsJsonArray("plots")) begin(server, town, e.getAsJsonObject());
            }));
        }
    }

    /** A plot the web app has decided, read into what a colony can act on. */
    private static void begin(MinecraftServer server, String town, JsonObject o) {
        // begin() runs on the server thread from round's callback, so the data read here is the
        // same instance that round() and tell() change.
        StewardData data = StewardData.get(server);
        int id = o.get("plot").getAsInt();
        // A plot id that is already being followed is skipped. The web app can keep listing a plot
        // while it builds without it being begun twice.
        if (data.begun.containsKey(id)) return;
        List<int[]> path = new ArrayList();
        // path is optional. A missing or non-array value gives an empty list. Each point must be
        // an array of at least three numbers read as x, y and z, and any extra elements are
        // ignored.
        if (o.has("path") && o.get("path").isJsonArray()) {
            for (JsonElement point : o.getAsJsonArray("path")) {
                JsonArray xyz = point.getAsJsonArray();
                path.add(new int[] { xyz.get(0).getAsInt(), xyz.get(1).getAsInt(), xyz.get(2).getAsInt() });
            }
        }
        // Apart from the optional rot, door_x, door_z and path, every field read here must be
        // present in the plot object.
        Colonies.Plot p = new Colonies.Plot(
                id,
                o.get("n").getAsInt(),
                o.get("x").getAsInt(),
                o.get("z").getAsInt(),
                o.get("w").getAsInt(),
                o.get("d").getAsInt(),
                o.get("y").getAsInt(),
                o.get("kind").getAsString(),
                o.get("blueprint").getAsString(),
                o.get("turned").getAsBoolean(),
                (o.has("rot")
                        && !o.get("rot")
                                .isJsonNull())
                        ? Integer.valueOf(o.get("rot").getAsInt())
                        : null,
                o.get("style").getAsString(),
                (o.has("door_x")
                        && !o.get("door_x")
                                .isJsonNull())
                        ? o.get("door_x").getAsInt()
                        : o.get("x").getAsInt(),
                (o.has("door_z")
                        && !o.get("door_z")
                                .isJsonNull())
                        ? o.get("door_z").getAsInt()
                        : o.get("z").getAsInt(),
                path);
        // Beginning a plot can fail anywhere inside MineColonies; catch it so
        // one bad plot never stops the others being considered this round.
        Colonies.Begun r;
        try {
            // The level comes from server.m_129783_(), the same level used by the tick methods.
            r = Colonies.begin(server.m_129783_(), town, p);
        } catch (RuntimeException e) {
            AurenVillagers.LOG.error("[steward] plot {} of {} failed", p.n(), town, e);
            // A failure is turned into an ordinary refusal with the exception text as its reason,
            // so it follows the same path as any plot Colonies declines.
            r = Colonies.Begun.no("it failed: " + e);
        }
        // A refused plot is not recorded. If the web app lists it again in a later round, it is
        // tried again from the start.
        if (r.why() != null) {
            // later() only chooses the wording, "waiting" versus "not begun". Both cases return
            // without recording the plot.
            note("plot " + p.n() + " of " + town + " (" + p.kind() + "): " + (r.later() ? "waiting, " : "not begun, ") + r.why());
            return;
        }
        // The record starts with told 0 and is saved before the web app is told. If the reply
        // never comes, the next round resends "building".
        StewardData.Begun b = new StewardData.Begun(id, p.n(), town, p.kind(), r.hut(), 0, r.decoration());
        data.begun.put(id, b);
        data.m_77762_();
        note("plot " + p.n() + " of " + town + ": a " + p.kind() + " is begun at " + r.hut().m_123344_());
        // The web app is told immediately, not at the next round, so it learns as soon as the hut
        // exists.
        tell(server, b, "building");
    }

    /**
     * Tell the web app a plot's status. Once it answers, a building plot is
     * marked as told, and a built one is dropped from the steward's list.
     */
    private static void tell(MinecraftServer server, StewardData.Begun b, String status) {
        // The same endpoint that round() uses is posted with a plot id and status instead of a
        // town.
        Map<String, Object> body = new LinkedHashMap();
        body.put("plot", b.plot());
        body.put("status", status);
        AurenHttp.post("/api/mc/town", body).thenAccept((result) -> AurenServer.onServerThread(server, () -> {
            // A failed or odd reply changes nothing. The plot keeps its old told value, and
            // round() sends it again later.
            if (!(result instanceof ApiResult.Ok<JsonObject>)) return;
            ApiResult.Ok<JsonObject> ok = (ApiResult.Ok) result;
            JsonObject o = ok.body();
            // A reply counts only if it is Ok and has a "result" field. The value of that field is
            // not read.
            if (o == null || !o.has("result")) return;
            StewardData data = StewardData.get(server);
            // status is the string captured when tell() was called, not the plot's current state
            // in the map.
            if (status.equals("building")) {
                // The record is replaced with one that has told 1 and all other fields copied from
                // b. The new record is keyed by the same plot id.
                data.begun.put(b.plot(), new StewardData.Begun(b.plot(), b.n(), b.town(), b.kind(), b.hut(), 1, b.decoration()));
            } else {
                // Once "built" is confirmed the plot is no longer followed. A later round with
                // nothing begun can then run upkeep.
                data.begun.remove(b.plot());
                note("plot " + b.n() + " of " + b.town() + ": the " + b.kind() + " stands");
            }
            data.m_77762_();
        }));
    }

    /**
     * The steward's staff commands, under {@code /steward}. The test commands
     * are added only when {@code AUREN_STEWARD_TEST} is set and the mods are
     * loaded.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // All commands hang off one "steward" literal. The test branch is attached first, and the
        // staff commands are added in the return statement below.
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.m_82127_("steward");
        // Both conditions are checked once, when node() is called. Setting the environment
        // variable or loading a mod later does not add the test commands.
        if (System.getenv("AUREN_STEWARD_TEST") != null && Steward.able()) {
            node.then(Commands.m_82127_("test")
                    .then(Commands.m_82127_("colony")
                            .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                    .then(Commands.m_82129_("name", StringArgumentType.word())
                                            .executes(
                                                    c ->
                                                            Steward.say(
                                                                    c.getSource(),
                                                                    Colonies.testColony(
                                                                            c.getSource().m_81372_(),
                                                                            BlockPosArgument.m_264582_(c, "at"),
                                                                            StringArgumentType.getString(c, "name"),
                                                                            "Nordic Spruce"))))))
                    .then(Commands.m_82127_("see")
                            .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                    .executes(
                                            c ->
                                                    Steward.say(
                                                            c.getSource(),
                                                            Colonies.testSee(
                                                                    c.getSource().m_81372_(),
                                                                    BlockPosArgument.m_264582_(c, "at"))))))
                    .then(Commands.m_82127_("ask")
                            .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                    .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                            .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 2000))
                                                    .executes(
                                                            c ->
                                                                    Steward.say(
                                                                            c.getSource(),
                                                                            Colonies.testAsk(
                                                                                    c.getSource().m_81372_(),
                                                                                    BlockPosArgument.m_264582_(c, "at"),
                                                                                    ForgeRegistries.ITEMS.getValue(
                                                                                            ResourceLocationArgument.m_107011_(c, "item")),
                                                                                    IntegerArgumentType.getInteger(c, "count"))))))))
                    .then(Commands.m_82127_("has")
                            .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                    .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                            .executes(
                                                    c ->
                                                            Steward.say(
                                                                    c.getSource(),
                                                                    Colonies.testHas(
                                                                            c.getSource().m_81372_(),
                                                                            BlockPosArgument.m_264582_(c, "at"),
                                                                            ForgeRegistries.ITEMS.getValue(
                                                                                    ResourceLocationArgument.m_107011_(c, "item"))))))))
                    .then(Commands.m_82127_("orders")
                            .then(Commands.m_82129_("town", StringArgumentType.word())
                                    .executes(
                                            c ->
                                                    Steward.say(
                                                            c.getSource(),
                                                            Colonies.testOrders(
                                                                    c.getSource().m_81372_(),
                                                                    StringArgumentType.getString(c, "town"))))))
                    .then(Commands.m_82127_("road")
                            .then(Commands.m_82129_("town", StringArgumentType.word())
                                    .executes(
                                            c ->
                                                    Steward.say(
                                                            c.getSource(),
                                                            "" + Colonies.road(
                                                                    c.getSource().m_81372_(),
                                                                    StringArgumentType.getString(c, "town"))))))
                    .then(Commands.m_82127_("roads")
                            .then(Commands.m_82129_("town", StringArgumentType.word())
                                    .executes(
                                            c ->
                                                    Steward.say(
                                                            c.getSource(),
                                                            Colonies.roads(
                                                                    c.getSource().m_81372_(),
                                                                    StringArgumentType.getString(c, "town"))))))
                    // Run one works sweep of a town to completion and
                    // report it: faced blocks, runes, lamps.
                    .then(Commands.m_82127_("works")
                            .then(Commands.m_82129_("town", StringArgumentType.word())
                                    .executes(
                                            c ->
                                                    Steward.say(
                                                            c.getSource(),
                                                            Steward.worksNow(
                                                                    c.getSource().m_81377_(),
                                                                    StringArgumentType.getString(c, "town"))))))
                    // Stand a guard tower at a spot, the way a polled plot
                    // is begun.
                    .then(Commands.m_82127_("stand")
                            .then(Commands.m_82129_("town", StringArgumentType.word())
                                    .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                            .executes(
                                                    c ->
                                                        {
                                                            // The guard tower test uses a fixed 13 by 11 plot
                                                            // with the door at x - 2, z + 5. At (100, 64, 200)
                                                            // the door is (98, 205).
                                                            BlockPos at = BlockPosArgument.m_264582_(c, "at");
                                                            // The result is not stored in StewardData, so
                                                            // round() never follows up these test huts. Plot id
                                                            // 9000 and number 90 are fixed.
                                                            Colonies.Begun r = Colonies.begin(
                                                                    c.getSource().m_81372_(),
                                                                    StringArgumentType.getString(c, "town"),
                                                                    new Colonies.Plot(
                                                                            9000,
                                                                            90,
                                                                            at.m_123341_(),
                                                                            at.m_123343_(),
                                                                            13,
                                                                            11,
                                                                            at.m_123342_(),
                                                                            "guardtower",
                                                                            "military/guardtower1",
                                                                            false,
                                                                            null,
                                                                            "Nordic Spruce",
                                                                            at.m_123341_() - 2,
                                                                            at.m_123343_() + 5,
                                                                            List.of()
                                                                    )
                                                            );
                                                            // A hut position is reported only when why() is
                                                            // null. Otherwise the refusal reason is shown.
                                                            return Steward.say(
                                                                    c.getSource(),
                                                                    r.why() == null
                                                                            ? "hut at " + r.hut().m_123344_()
                                                                            : "not begun: "
                                                                                    + r.why()
                                                            );
                                                        }))))
                    // Stand a hut from a given blueprint and size.
                    .then(Commands.m_82127_("standbp")
                            .then(Commands.m_82129_("town", StringArgumentType.word())
                                    .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                            .then(Commands.m_82129_("blueprint", StringArgumentType.string())
                                                    .then(Commands.m_82129_("w", IntegerArgumentType.integer(1, 64))
                                                            .then(Commands.m_82129_("d", IntegerArgumentType.integer(1, 64))
                                                                    .executes(
                                                                            c ->
                                                                                {
                                                                                    BlockPos at = BlockPosArgument.m_264582_(c, "at");
                                                                                    // w and d are limited to 1 through 64 by the
                                                                                    // argument types.
                                                                                    int w = IntegerArgumentType.getInteger(c, "w");
                                                                                    int d = IntegerArgumentType.getInteger(c, "d");
                                                                                    // The door is placed at x + w/2, z + d + 2 with
                                                                                    // integer division. With w = 9 and d = 7 at (100,
                                                                                    // 64, 200), the door is (104, 209).
                                                                                    Colonies.Begun r = Colonies.begin(
                                                                                            c.getSource().m_81372_(),
                                                                                            StringArgumentType.getString(c, "town"),
                                                                                            new Colonies.Plot(
                                                                                                    9001,
                                                                                                    91,
                                                                                                    at.m_123341_(),
                                                                                                    at.m_123343_(),
                                                                                                    w,
                                                                                                    d,
                                                                                                    at.m_123342_(),
                                                                                                    "test",
                                                                                                    StringArgumentType
                                                                                                            .getString(c, "blueprint"),
                                                                                                    false,
                                                                                                    null,
                                                                                                    "Nordic Spruce",
                                                                                                    at.m_123341_() + w / 2,
                                                                                                    at.m_123343_() + d + 2,
                                                                                                    List.of()
                                                                                            )
                                                                                    );
                                                                                    return Steward.say(
                                                                                            c.getSource(),
                                                                                            r.why() == null
                                                                                                    ? "hut at "
                                                                                                            + r.hut().m_123344_()
                                                                                                    : "not begun: "
                                                                                                            + r.why()
                                                                                    );
                                                                                })))))))
                    .then(Commands.m_82127_("huts")
                            .then(Commands.m_82129_("town", StringArgumentType.word())
                                    .executes(
                                            c ->
                                                    Steward.say(
                                                            c.getSource(),
                                                            Colonies.testHuts(
                                                                    c.getSource().m_81372_(),
                                                                    StringArgumentType.getString(c, "town"))))))
                    .then(Commands.m_82127_("care")
                            .executes(
                                    c ->
                                            Steward.say(c.getSource(), Steward.care(c.getSource().m_81377_()))
                            ))
                    .then(Commands.m_82127_("larder")
                            .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                    .executes(
                                            c ->
                                                    Steward.say(
                                                            c.getSource(),
                                                            Colonies.testLarder(
                                                                    c.getSource().m_81372_(), BlockPosArgument.m_264582_(c, "at")
                                                            )
                                                    ))))
                    .then(Commands.m_82127_("supply")
                            .executes(
                                    c ->
                                            Steward.say(
                                                    c.getSource(),
                                                    "answered " + Steward.supply(c.getSource().m_81377_())
                                            )))
                    .then(Commands.m_82127_("built")
                            .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                    .executes(
                                            c ->
                                                    Steward.say(
                                                            c.getSource(),
                                                            Colonies.testBuilt(c.getSource().m_81372_(), BlockPosArgument.m_264582_(c, "at"))
                                                    )))));
        }
        // These staff commands are added whether or not the test variable is set. Each one checks
        // able() itself where it needs MineColonies.
        return node.then(Commands.m_82127_("status")
                        .executes(
                                c ->
                                    {
                                        MinecraftServer server = c.getSource().m_81377_();
                                        StewardData data = StewardData.get(server);
                                        // The summary reads the config values live, and towns() is
                                        // called fresh. The supply count is the process-wide total
                                        // since startup.
                                        StringBuilder out = new StringBuilder(
                                                "The steward is "
                                                        + (StewardConfig.ENABLED.get() ? "ON" : "OFF")
                                                        + (Steward.able() ? "" : " (MineColonies or auren-link is missing)")
                                                        + " for "
                                                        + Steward.towns(server)
                                                        + "; "
                                                        + (StewardConfig.RAISED.get()
                                                                ? "buildings stand at once"
                                                                : "the colony's builders build")
                                                        + ". Supplies "
                                                        + (StewardConfig.PROVIDE.get()
                                                                ? "given (" + supplied + " requests answered since the start)"
                                                                : "not given")
                                                        + ". Building now: "
                                                        + data.begun.size());
                                        // Every plot still in data.begun is listed, including
                                        // plots not yet confirmed as building.
                                        for (StewardData.Begun b : data.begun.values()) {
                                            out.append("\n plot ")
                                                    .append(b.n())
                                                    .append(" of ")
                                                    .append(b.town())
                                                    .append(": ")
                                                    .append(b.kind())
                                                    .append(" at ")
                                                    .append(b.hut().m_123344_());
                                        }
                                        // Road reports are only requested when the mods are
                                        // loaded, because Colonies.roads goes into MineColonies.
                                        if (Steward.able() && RoadsConfig.ENABLED.get()) {
                                            for (String town : Steward.towns(server)) {
                                                out.append("\n ").append(town).append(": ").append(Colonies.roads(c.getSource().m_81372_(), town));
                                            }
                                        }
                                        if (WorksConfig.ENABLED.get()) {
                                            for (String town : Steward.towns(server)) {
                                                // Shows whether a sweep is open for each town,
                                                // otherwise its last summary, or "none yet" for a
                                                // town with no finished sweep.
                                                out.append("\n ")
                                                        .append(town)
                                                        .append(": stonework ")
                                                        .append(
                                                                SWEEPS.containsKey(town)
                                                                        ? "going over the town now"
                                                                        : "last going-over: "
                                                                        + LAST_SWEEP.getOrDefault(town, "none yet"));
                                            }
                                        }
                                        // The log lines come last, from oldest to newest, at most
                                        // 12 of them.
                                        for (String l : LOG) out.append("\n · ").append(l);
                                        c.getSource().m_288197_(() -> Component.m_237113_(out.toString()), false);
                                        // The status reply goes only to the caller, because it
                                        // passes false, the same as say().
                                        return 1;
                                    }))
                .then(Commands.m_82127_("found")
                        .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .then(Commands.m_82129_("style", StringArgumentType.greedyString()).executes(c -> {
                                            // Founding refuses with a return of 0 when either mod
                                            // is missing.
                                            if (!Steward.able()) {
                                                c.getSource().m_81352_(Component.m_237113_("MineColonies or auren-link is missing."));
                                                return 0;
                                            } else {
                                                String name = StringArgumentType.getString(c, "name");
                                                String r;
                                                try {
                                                    // style is a greedy string, so it may contain spaces
                                                    // such as "Nordic Spruce" and must be the last
                                                    // argument.
                                                    r = Colonies.found(c.getSource().m_81372_(), BlockPosArgument.m_264582_(c, "at"), name, StringArgumentType.getString(c, "style"));
                                                } catch (RuntimeException e) {
                                                    AurenVillagers.LOG.error("[steward] founding {} failed", name, e);
                                                    // An exception becomes a "refused" text, so it takes
                                                    // the same failure path below as any other refusal.
                                                    r = "refused: founding failed (" + e + ")";
                                                }
                                                Steward.note(r);
                                                // Success is recognised only by the "founded" prefix
                                                // of the result text. Any other text is shown as an
                                                // error.
                                                if (!r.startsWith("founded")) {
                                                    String why = r;
                                                    c.getSource().m_81352_(Component.m_237113_(why));
                                                    return 0;
                                                } else {
                                                    StewardData data = StewardData.get(c.getSource().m_81377_());
                                                    // The name is stored as typed. towns() removes any
                                                    // case-insensitive repeat when it builds the list.
                                                    data.crown.add(name);
                                                    data.m_77762_();
                                                    String said = r;
                                                    c.getSource().m_288197_(() -> Component.m_237113_(said), true);
                                                    return 1;
                                                }
                                            }
                                        })))))
                .then(Commands.m_82127_("stash")
                        .then(Commands.m_82129_("town", StringArgumentType.word())
                                .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                        .executes(
                                                c ->
                                                        Steward.say(
                                                                c.getSource(),
                                                                Colonies.stash(
                                                                        c.getSource().m_81372_(),
                                                                        StringArgumentType.getString(c, "town"),
                                                                        BlockPosArgument.m_264582_(c, "at")))))))
                .then(Commands.m_82127_("courier")
                        .then(Commands.m_82129_("town", StringArgumentType.word())
                                .executes(
                                        c ->
                                                Steward.say(
                                                        c.getSource(),
                                                        Colonies.courier(
                                                                c.getSource().m_81372_(),
                                                                StringArgumentType.getString(c, "town"))))
                                .then(Commands.m_82127_("from-guard")
                                        .executes(
                                                c ->
                                                        Steward.say(
                                                                c.getSource(),
                                                                Colonies.courier(
                                                                        c.getSource().m_81372_(),
                                                                        StringArgumentType.getString(c, "town"),
                                                                        true))))))
                .then(Commands.m_82127_("courier-hut")
                        .then(Commands.m_82129_("town", StringArgumentType.word())
                                .then(Commands.m_82129_("at", BlockPosArgument.m_118239_())
                                        .executes(
                                                c ->
                                                        Steward.say(
                                                                c.getSource(),
                                                                Colonies.courierHut(
                                                                        c.getSource().m_81372_(),
                                                                        StringArgumentType.getString(c, "town"),
                                                                        BlockPosArgument.m_264582_(c, "at")))))))
                // The station pickup: its report, a reload, and a run now.
                .then(Commands.m_82127_("stations")
                        .executes(
                                c ->
                                        Steward.say(
                                                c.getSource(), StationPickup.report()))
                        .then(Commands.m_82127_("reload")
                                .executes(
                                        c ->
                                            {
                                                // The reload result is both logged in the steward's
                                                // log and broadcast.
                                                String r = StationPickup.reload();
                                                Steward.note("station pickup " + r);
                                                c.getSource().m_288197_(() -> Component.m_237113_(r), true);
                                                return 1;
                                            }))
                        .then(Commands.m_82127_("now")
                                .executes(
                                        c ->
                                                Steward.say(
                                                        c.getSource(),
                                                        StationPickup.now(
                                                                c.getSource().m_81377_())))))
                // Strike a name from the Crown list, so the steward no longer
                // carries it. The colony itself is left standing.
                .then(Commands.m_82127_("unfound")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(
                                        c ->
                                            {
                                                String name = StringArgumentType.getString(c, "name");
                                                StewardData data = StewardData.get(c.getSource().m_81377_());
                                                // Every Crown entry that matches the name, ignoring
                                                // case, is removed. A town also listed in
                                                // StewardConfig.TOWNS remains in towns() afterwards.
                                                if (!data.crown.removeIf(t -> t.equalsIgnoreCase(name))) {
                                                    c.getSource().m_81352_(Component.m_237113_("No Crown town is called " + name + "."));
                                                    return 0;
                                                } else {
                                                    // The data is only marked changed when something was
                                                    // actually removed.
                                                    data.m_77762_();
                                                    Steward.note(name + ": no longer a Crown town; the steward leaves it alone");
                                                    c.getSource()
                                                            .m_288197_(
                                                                    () -> Component.m_237113_(name + " is off the Crown list. Its colony still stands (/mc colony delete to remove it)."), true);
                                                    return 1;
                                                }
                                            })))
                .then(Commands.m_82127_("raise")
                        .then(Commands.m_82129_("town", StringArgumentType.word())
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 5))
                                        .executes(
                                                ctx ->
                                                    {
                                                        // The level is limited to 1 through 5 by its
                                                        // argument type. Whatever text Colonies.raise
                                                        // returns is logged and broadcast as a success,
                                                        // returning 1.
                                                        if (!Steward.able()) {
                                                            ctx.getSource().m_81352_(Component.m_237113_("MineColonies or auren-link is missing."));
                                                            return 0;
                                                        } else {
                                                            String r = Colonies.raise(
                                                                    ctx.getSource().m_81372_(),
                                                                    StringArgumentType.getString(ctx, "town"),
                                                                    IntegerArgumentType.getInteger(ctx, "level"));
                                                            Steward.note(r);
                                                            ctx.getSource().m_288197_(() -> Component.m_237113_(r), true);
                                                            return 1;
                                                        }
                                                    }))))
                .then(Commands.m_82127_("now")
                        .executes(
                                c ->
                                    {
                                        // The manual round requires the same two conditions as the
                                        // tick: both mods loaded and the steward enabled.
                                        if (!Steward.able()) {
                                            c.getSource().m_81352_(Component.m_237113_("MineColonies or auren-link is missing."));
                                            return 0;
                                        } else if (!StewardConfig.ENABLED.get()) {
                                            c.getSource().m_81352_(Component.m_237113_("The steward is off (config/auren-steward.toml)."));
                                            return 0;
                                        } else {
                                            // The round runs now, but the tick counter is not
                                            // reset, so the scheduled round still comes at its
                                            // usual time.
                                            Steward.round(c.getSource().m_81377_());
                                            c.getSource()
                                                    .m_288197_(
                                                            () -> Component.m_237113_("The steward is asking the web app now; /burh staff steward status in a moment."),
                                                            true);
                                            // The reply is sent before any web app answer arrives,
                                            // because round() only starts the requests. That is
                                            // why the message points to the status command.
                                            return 1;
                                        }
                                    }));
    }

    /**
     * Say {@code text} back to the command source, not broadcast, and pass 1.
     */
    private static int say(CommandSourceStack source, String text) {
        // Returning 1 reports a successful run to the command dispatcher. Every command built
        // through say() counts as a success, whatever the text says.
        source.m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }
}
