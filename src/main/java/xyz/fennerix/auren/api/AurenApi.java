/*
 * Gives other server code one static entry point onto Auren's state, plus registries of plug-in
 * rules. Most reads first resolve the player's active character id through CharacterService. They
 * then look up roster, souls, Aedre or Yrfe data keyed by that id, so nearly every per-player
 * getter yields null when no character is active. Payments and notices build a body map and post
 * it through AurenHttp, and payment outcomes are handed back on the server thread. The public rule
 * lists are mutable registries that callers append to, and the factor helpers multiply whatever is
 * registered, starting from 1.0.
 */
package xyz.fennerix.auren.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.aedre.AedreData;
import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.gate.Gate;
import xyz.fennerix.auren.gate.GateConfig;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.soul.Souls;
import xyz.fennerix.auren.yrfe.YrfeData;

/**
 * The helper surface other code uses to read what Auren tracks (characters,
 * houses, souls, Aedre lines, siphons, graves) and to register rules that
 * shape Aedre strength, cost, stain, focus and draws.
 */
public final class AurenApi {
    /**
     * Static members only; the class is never instantiated.
     */
    private AurenApi() {}

    /* ========== Bans ========== */

    /** Whether the player is muted, when bans are enabled. */
    public static boolean muted(UUID player) {
        return GateConfig.bans() && Gate.muted(player);
    }

    /** Whether the gate is holding the player. */
    public static boolean held(UUID player) {
        return Gate.isHeld(player);
    }

    /* ========== Roster ========== */

    /** The active character of a logged-in player, or {@code null}. */
    public static @Nullable String characterId(ServerPlayer player) {
        return CharacterService.activeCharacterId(player.m_20148_()).orElse(null);
    }

    /** The active character's snapshot, or {@code null}. */
    public static @Nullable RosterCharacter character(ServerPlayer player) {
        // Resolves the id first, then scans the player's roster for the same id, so an active id
        // that is absent from the roster also yields null.
        String id = characterId(player);
        if (id == null) return null;
        for (RosterCharacter c : RosterService.charactersOf(player.m_20148_()))
            if (c.id.equals(id)) return c;
        return null;
    }

    /** The active character's house, or {@code null}. */
    public static @Nullable String houseId(ServerPlayer player) {
        RosterCharacter c = character(player);
        // A missing character and a character with no house both give null, so callers cannot tell
        // the two apart from this result.
        return c == null || c.house == null ? null : c.house.id;
    }

    /** The active character's house rung, or {@code null}. */
    public static @Nullable Integer rung(ServerPlayer player) {
        RosterCharacter c = character(player);
        return c == null || c.house == null ? null : c.house.rungRank;
    }

    /** Is the active character at or above {@code needed} in their house? */
    public static boolean rungAtLeast(ServerPlayer player, int needed) {
        Integer r = rung(player);
        // A null rung fails the check, so a player with no character or no house never passes;
        // with rung 3, needed 3 passes and needed 4 fails.
        return r != null && r >= needed;
    }

    /* ========== Souls ========== */

    /** A player's own soul, or {@code null} with no active character. */
    public static @Nullable Souls.Soul soul(ServerPlayer player) {
        String id = characterId(player);
        // Unlike the two-argument overload, this returns null without reaching Souls when no
        // character is active.
        return id == null ? null : Souls.get(player.f_8924_).of(id);
    }

    /** The soul of any character. */
    public static Souls.Soul soul(MinecraftServer server, String characterId) {
        return Souls.get(server).of(characterId);
    }

    /** Mark the souls data as changed so it is saved. */
    public static void soulChanged(MinecraftServer server) {
        Souls.get(server).m_77762_();
    }

    /* ========== Aedre ========== */

    /** The name of the line felt here, or {@code null} off the lines or outside the overworld. */
    public static @Nullable String lineAt(ServerLevel level, double x, double z) {
        // Both guards run before the lookup, so Lines is consulted only when it is active and the
        // level matches the one compared here.
        if (!Lines.active() || level.m_46472_() != Level.f_46428_) return null;
        Lines.Near near = Lines.felt(x, z);
        return near == null ? null : near.line().name;
    }

    /** The Aedre strength felt at a point in the world. */
    public static double strengthAt(ServerLevel level, double x, double y, double z) {
        return Aedre.at(level, x, y, z).strength();
    }

    /** The health of the named line, or {@code -1} for an unknown line. */
    public static double lineHealth(MinecraftServer server, String line) {
        Lines.Line l = Lines.byName(line);
        // An unknown name never reaches AedreData; -1.0 is returned instead.
        return l == null ? -1.0 : AedreData.get(server).health(l);
    }

    /** The names of every line. */
    public static List<String> lineNames() {
        // Builds a new list of names on each call, in the order Lines.all() gives.
        return Lines.all().stream().map(l -> l.name).toList();
    }

    /** Draw Aedre at a player, adding the given stain. */
    public static void draw(ServerPlayer player, double wylm, double stain) {
        Aedre.drawAt(player, wylm, stain);
    }

    /**
     * Draw Aedre at a <em>place</em>, not at a player.
     *
     * <p>The line that is felt at that point takes the wylm, and nothing is added
     * to any player's stain.
     *
     * @return the line that took it, or {@code null} when nothing was drawn (no
     *         line here, no lines at all, nothing to draw, or not in the
     *         overworld).
     */
    public static @Nullable String drawAtPlace(ServerLevel level, double x, double z, double wylm) {
        // A zero or negative wylm returns null before any line is looked up, which is the
        // documented nothing-to-draw case.
        if (!Lines.active() || wylm <= 0 || level.m_46472_() != Level.f_46428_) return null;
        Lines.Near near = Lines.felt(x, z);
        if (near == null) return null;
        // The stain argument is 0 here, which is why a place draw adds nothing to any player.
        Aedre.draw(level.m_7654_(), near.line(), "", wylm, 0);
        return near.line().name;
    }

    /**
     * Add Aedre stain to a player's active character, scaled by
     * {@link #stainFactor}: both to the stain total and to the owed balance.
     */
    public static void stain(ServerPlayer player, double amount) {
        String character = characterId(player);
        // Zero or negative raw amounts return quietly, before any rule is consulted.
        if (character == null || amount <= 0) return;
        // The rule product scales the raw amount once; amount 2 with stain rules of 0.5 and 3.0
        // adds 3.0.
        double stain = amount * stainFactor(player);
        AedreData data = AedreData.get(player.f_8924_);
        // merge with Double::sum starts a character at the scaled value and adds to it afterwards;
        // the same value goes into both maps, so both totals grow together here.
        data.stain.merge(character, stain, Double::sum);
        data.stainOwed.merge(character, stain, Double::sum);
        // The same call soulChanged makes on Souls, flagging this data so the added stain is
        // saved.
        data.m_77762_();
    }

    /** The player's stain, as staff see it. */
    public static double stainForStaff(ServerPlayer player) {
        return Aedre.stainOf(player);
    }

    /* ========== Siphons ========== */

    /** Every siphon by position, with the part of its stored value before the first tab. */
    public static Map<BlockPos, String> siphons(MinecraftServer server) {
        Map<BlockPos, String> out = new HashMap<>();
        AedreData.get(server).siphons.forEach((pos, value) -> {
            // Keeps only the text before the first tab; "a\tb" maps to "a", and a value with no
            // tab is kept whole.
            int tab = value.indexOf('\t');
            out.put(pos, tab < 0 ? value : value.substring(0, tab));
        });
        return out;
    }

    /* ========== Yrfe ========== */

    /** A grave as the Yrfe sees it. */
    public record Grave(BlockPos pos, String deadId, String name, String house) {}

    /** The graves in the world, as copies. */
    public static List<Grave> graves(MinecraftServer server) {
        List<Grave> out = new ArrayList<>();
        // Reads deadId, name and house from each stored tag into a new record; the list follows
        // the iteration order of YrfeData's graves map.
        YrfeData.get(server).graves.forEach((pos, g) -> out.add(
                new Grave(pos, g.m_128461_("deadId"), g.m_128461_("name"), g.m_128461_("house"))));
        return out;
    }

    /* ========== Players, generally ========== */

    /** The active character's house name, or {@code null}. */
    public static @Nullable String houseName(ServerPlayer player) {
        RosterCharacter c = character(player);
        return c == null || c.house == null ? null : c.house.name;
    }

    /* ========== Unseen lines ========== */

    /** A rule that decides whether the line at a point is unseen. */
    @FunctionalInterface
    public interface UnseenLine {
        /** Is the line at this point unseen? */
        boolean at(ServerLevel level, double x, double z);
    }

    /** The registered unseen-line rules. */
    public static final List<UnseenLine> UNSEEN = new CopyOnWriteArrayList<>();

    /** True when any registered rule calls this point unseen. */
    public static boolean unseenAt(ServerLevel level, double x, double z) {
        // An empty registry gives false, and the first rule that answers true ends the loop, so
        // later rules are not asked.
        for (UnseenLine u : UNSEEN)
            if (u.at(level, x, z)) return true;
        return false;
    }

    /* ========== Money ========== */

    /** The outcome of a payment or charge: whether it went through, and the pence the web app reported. */
    @FunctionalInterface
    public interface Settled {
        void done(boolean ok, long balanceAfter);
    }

    /**
     * Ask the web app to pay the active character. {@code then} is called on the
     * server thread; without an active character or a positive amount it is
     * called at once with {@code false}.
     */
    public static void pay(ServerPlayer player, String kind, String key, long pence, Settled then) {
        move(player, "/api/mc/reward", kind, key, pence, then);
    }

    /** Ask the web app to charge the active character. Otherwise as {@link #pay}. */
    public static void charge(ServerPlayer player, String kind, String key, long pence, Settled then) {
        move(player, "/api/mc/charge", kind, key, pence, then);
    }

    /**
     * Shared by pay and charge, which differ only in the endpoint path posted to.
     */
    private static void move(ServerPlayer player, String path, String kind, String key, long pence, Settled then) {
        String character = characterId(player);
        MinecraftServer server = player.f_8924_;
        // No request is made without a character or with zero or negative pence; the caller still
        // hears false with a balance of 0, synchronously.
        if (character == null || pence <= 0) {
            then.done(false, 0);
            return;
        }
        // LinkedHashMap keeps the fields in the order they are put, so the posted body lists them
        // in that order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("mc_uuid", player.m_20148_().toString());
        body.put("character_id", character);
        body.put("kind", kind);
        body.put("key", key);
        body.put("pence", pence);
        AurenHttp.post(path, body).thenAccept(result ->
                AurenServer.onServerThread(server, () -> {
                    // Success needs an Ok result whose body has a pence field; an Ok with a null
                    // body or no pence field is reported as false with balance 0, the same as an
                    // error result.
                    if (result instanceof ApiResult.Ok<JsonObject> ok
                            && ok.body() != null && ok.body().has("pence"))
                        then.done(true, ok.body().get("pence").getAsLong());
                    else
                        then.done(false, 0);
                }));
    }

    /* ========== Telling the web app ========== */

    /**
     * Post a body to the web app for the player's active character, adding the
     * player's and character's ids. Does nothing without an active character.
     */
    public static void tell(ServerPlayer player, String path, Map<String, Object> more) {
        String character = characterId(player);
        if (character == null) return;
        // Copies more first and adds the ids afterwards, so an mc_uuid or character_id key in more
        // is overwritten and the caller's map is left unchanged.
        Map<String, Object> body = new LinkedHashMap<>(more);
        body.put("mc_uuid", player.m_20148_().toString());
        body.put("character_id", character);
        // fire and forget: the returned future is deliberately dropped
        AurenHttp.post(path, body);
    }

    /* ========== Draw listeners and focus rules ========== */

    /** Told when a player draws. */
    @FunctionalInterface
    public interface DrawListener {
        /** A player drew {@code amount} wylm. */
        void drawn(ServerPlayer player, double amount);
    }

    /** The registered draw listeners. */
    public static final List<DrawListener> DRAWN = new CopyOnWriteArrayList<>();

    /** A factor that scales a player's focus. */
    @FunctionalInterface
    public interface FocusRule {
        double factor(ServerPlayer player);
    }

    /**
     * Registry read by focusFactor; being copy-on-write, rules can be added while a loop runs, and
     * that loop keeps seeing the list as it was when it began.
     */
    public static final List<FocusRule> FOCUS = new CopyOnWriteArrayList<>();

    /** Every focus rule multiplied, floored at zero. */
    public static double focusFactor(ServerPlayer player) {
        // Starting at 1.0 means no rules leave focus unscaled; rules giving 0.5 and 1.5 yield
        // 0.75.
        double f = 1.0;
        for (FocusRule r : FOCUS) f *= r.factor(player);
        // A negative product, such as -1 times 0.8, is floored to 0 rather than returned as -0.8.
        return Math.max(0.0, f);
    }

    /* ========== Strength rules ========== */

    /** A rule over the Aedre strength read at a point. */
    @FunctionalInterface
    public interface StrengthRule {
        double apply(ServerLevel level, @Nullable String line, double lineStrength,
                     double readLitres, double base);
    }

    /**
     * Registry of strength rules, counted by describe; each rule receives the level, the line name
     * or null, the line strength, the read litres and a base value.
     */
    public static final List<StrengthRule> STRENGTH = new CopyOnWriteArrayList<>();

    /* ========== Cost rules ========== */

    /** A factor that scales what a player's working costs. */
    @FunctionalInterface
    public interface CostRule {
        double factor(ServerPlayer player);
    }

    /**
     * Registry multiplied together by costFactor.
     */
    public static final List<CostRule> COST = new CopyOnWriteArrayList<>();

    /* ========== Stain rules ========== */

    /** A factor that scales the stain a player gathers. */
    @FunctionalInterface
    public interface StainRule {
        double factor(ServerPlayer player);
    }

    /**
     * Registry multiplied together by stainFactor, which stain uses to scale every amount it adds.
     */
    public static final List<StainRule> STAIN = new CopyOnWriteArrayList<>();

    /** Every stain rule multiplied. */
    public static double stainFactor(ServerPlayer player) {
        double f = 1.0;
        for (StainRule r : STAIN) f *= r.factor(player);
        // With no rules the factor is 1.0; the product is returned as is, with no floor.
        return f;
    }

    /** Every cost rule multiplied. */
    public static double costFactor(ServerPlayer player) {
        double f = 1.0;
        for (CostRule r : COST) f *= r.factor(player);
        // Same product as stainFactor, over the cost rules; rules of 2.0 and 0.25 give 0.5.
        return f;
    }

    /* ========== Draw rules ========== */

    /** A rule over whether a line may be depleted. */
    @FunctionalInterface
    public interface DrawRule {
        /** Whether this line may be depleted. */
        boolean mayDeplete(String lineName);
    }

    /**
     * Registry consulted by mayDeplete.
     */
    public static final List<DrawRule> DRAW = new CopyOnWriteArrayList<>();

    /** True only when every registered rule permits the depletion. */
    public static boolean mayDeplete(String line) {
        // A single refusal decides the result and ends the loop; with no rules registered, every
        // line may be depleted.
        for (DrawRule r : DRAW) if (!r.mayDeplete(line)) return false;
        return true;
    }

    /** A single line for the log. */
    public static Optional<String> describe() {
        // Counts only the strength, cost, stain and draw registries; the Optional is always
        // present.
        return Optional.of(STRENGTH.size() + " strength, " + COST.size() + " cost, " + STAIN.size()
                + " stain, " + DRAW.size() + " draw rules");
    }
}
