/*
 * Tracks each player's standing on the configured lines from position alone, turns spell spending
 * into draws on a local per-line ledger plus stain charged to the active character, and keeps that
 * ledger in step with a web app. tick drives everything on staggered ticks. Every 20 ticks each
 * online player's standing is recomputed and cached, which sets the regen modifier and serves
 * standingOf and costFactor without any network call. Draws pile up in AedreData.owed and
 * stainOwed until flush reports them in whole units. That reply, and each poll, are adopted by
 * hear, which subtracts draws not yet reported from the web app's availability. A static flushing
 * flag keeps only one report in flight and holds off polls while it is.
 */
package xyz.fennerix.auren.aedre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.godas.Godas;
import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.otherworld.LineMap;
import xyz.fennerix.auren.otherworld.LineSync;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;

/**
 * The ǣdre itself: <em>position</em> on the lines is answered locally, while
 * <em>draws and availability</em> are reported to and heard from the web app.
 */
public final class Aedre {
    /**
     * Static-only holder; never instantiated.
     */
    private Aedre() {}

    /** The one modifier we ever own on regen: the standing shading. */
    private static final UUID REGEN = UUID.fromString("a07e17f0-0000-4000-8000-00000000ae01");

    /** Flush owed draws to the web app this often (ticks). */
    private static final int FLUSH_TICKS = 600;

    /** Poll the web app for heard availability this often (ticks). */
    private static final int POLL_TICKS = 1200;

    /** Cached standing per player (spell effects read it synchronously). */
    private static final Map<ServerPlayer, Standing> standing = new WeakHashMap<>();

    /** Only one flush in the air at a time; the debt just keeps accumulating. */
    private static boolean flushing;

    /** Iron's regen attribute, looked up once. */
    private static @Nullable Attribute regenAttribute;

    /**
     * Set on the first reconcile so the registry lookup happens once; if the attribute is absent
     * then, regenAttribute stays null and the regen step is skipped from then on.
     */
    private static boolean lookedForRegen;

    /**
     * Strength is the regen multiplier, where 1 means unchanged (see reconcile); health is the
     * felt line's health, or 0 when no line is felt; near is null off the lines.
     */
    public record Standing(@Nullable Lines.Near near, double strength, double health) {
        public @Nullable Lines.Near near() { return near; }

        /** Off the lines, or outside the overworld. */
        static final Standing NONE = new Standing(null, 1, 1);
    }

    // ----------------------------------------------------------------
    // Position: cheap, local, network-free (good enough to call per tick)
    // ----------------------------------------------------------------

    public static Standing standingOf(ServerPlayer player) {
        // Never recomputes: it reads what reconcile cached up to 20 ticks ago, or NONE for a
        // player not yet reconciled or dropped at logout or reload.
        return standing.getOrDefault(player, Standing.NONE);
    }

    /** The standing at a place: nearest line by proximity, standing stone by lookup. */
    public static Standing at(ServerLevel level, double x, double y, double z) {
        // Every early exit gives NONE, with strength and health both 1, so callers see no effect
        // rather than a dry line.
        if (!Lines.active() || level.m_46472_() != Level.f_46428_) return Standing.NONE;
        AedreData data = AedreData.get(level.m_7654_());
        Lines.Near near = Lines.felt(x, z);
        // Off-line places still get a strength, but health is 0 and near is null; costFactor
        // ignores health when near is null.
        if (near == null) {
            // No line felt here: the thin strength, shaped by the registered rules.
            double strength = Lines.thin();
            // Rules run in registration order, each taking the previous result; here the line name
            // passed is null.
            for (AurenApi.StrengthRule rule : AurenApi.STRENGTH) {
                strength = rule.apply(level, null, x, z, strength);
            }
            return new Standing(null, strength, 0);
        }
        double health = data.health(near.line());
        // Closeness is scaled by the line's health and floored at the thin strength; e.g.
        // closeness 0.8 and health 0.5 give 0.4, which is raised to thin if thin is higher.
        double strength = Math.max(Lines.thin(), near.closeness() * health);
        boolean stoneLooksAfterVolume = false;
        // Stones are searched only when the line gives more than the thin strength, so a dry or
        // distant line is never boosted.
        if (strength > Lines.thin()) {
            // A standing stone close by, itself on a line, boosts the strength once.
            for (BlockPos stone : data.stones) {
                // A qualifying stone must pass the 64.0 bound against this point, have a felt line
                // at its own block centre, and lie within 6.0 of the nearest line. The first match
                // ends the search, so several stones still boost only once.
                if (stone.m_203198_(x, y, z) <= 64.0
                        && Lines.felt(stone.m_123341_() + 0.5, stone.m_123343_() + 0.5) != null
                        && Lines.nearest(stone.m_123341_() + 0.5, stone.m_123343_() + 0.5).distance() <= 6.0) {
                    stoneLooksAfterVolume = true;
                    break;
                }
            }
        }
        if (stoneLooksAfterVolume) strength *= Lines.stoneBoost();
        // The rules run after the stone boost, so they can undo it or compound it.
        for (AurenApi.StrengthRule rule : AurenApi.STRENGTH) {
            strength = rule.apply(level, near.line().name, x, z, strength);
        }
        return new Standing(near, strength, health);
    }

    /** Stain the player's active character carries. */
    public static double stainOf(ServerPlayer player) {
        // Stain is keyed by character id, not by player; with no active character the result is 0.
        Optional<String> id = CharacterService.activeCharacterId(player.m_20148_());
        return id.map(s -> AedreData.get(player.f_8924_).stainOf(s)).orElse(0.0);
    }

    /** Total mana-cost factor for a spend, composed with the others' factors. */
    public static double costFactor(ServerPlayer player) {
        Standing s = standingOf(player);
        double others = AurenApi.costFactor(player);
        if (s.near() == null) return others;
        // Moves from 1 at full health to dryCost at zero health; e.g. dryCost 2 and health 0.25
        // give 1 + 0.75 × 1 = 1.75, which is then multiplied by the others' factor.
        double fallow = 1 + (1 - s.health()) * (Lines.dryCost() - 1);
        return fallow * others;
    }

    // ----------------------------------------------------------------
    // Spending: draws and stain feed the ledger
    // ----------------------------------------------------------------

    /**
     * A spell resolved for this player: {@code mana} is drawn from the line under
     * them, weighted by {@code drawFactor}, and a stain share weighted by
     * {@code stainFactor} is charged to their active character.
     */
    public static void spent(ServerPlayer player, double mana, double drawFactor, double stainFactor) {
        // Position is recomputed here rather than read from the cache, so the draw uses where the
        // player is now.
        if (!Lines.active() || mana <= 0) return;
        Standing s = at(player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_());
        // The empty string means no active character; draw still records its wylm under that key
        // but charges no stain.
        String character = CharacterService.activeCharacterId(player.m_20148_()).orElse("");
        if (s.near() == null) {
            // No line here: stain still accrues where the place is unseen.
            if (!character.isEmpty() && AurenApi.unseenAt(player.m_284548_(), player.m_20185_(), player.m_20189_())) {
                AedreData data = AedreData.get(player.f_8924_);
                // Same conversion as a draw; e.g. mana 100 with manaPerWylm 50 and stainFactor 0.5
                // gives 1 before the API factor. The result goes both into the running total and
                // into what flush still owes.
                double stain = (mana / Lines.manaPerWylm()) * stainFactor * AurenApi.stainFactor(player);
                data.stain.merge(character, stain, Double::sum);
                data.stainOwed.merge(character, stain, Double::sum);
                data.m_77762_();
            }
            return;
        }
        // Mana becomes wylm twice, once weighted for the draw and once for the stain; e.g. mana
        // 100 with manaPerWylm 50 draws 2 × drawFactor.
        draw(player.f_8924_, s.near().line(), character,
                mana / Lines.manaPerWylm() * drawFactor,
                mana / Lines.manaPerWylm() * stainFactor * AurenApi.stainFactor(player));
    }

    /** Draw wylm from the line under a player, charging stain to their active character. */
    public static void drawAt(ServerPlayer player, double wylm, double stainAmount) {
        if (!Lines.active()) return;
        Standing s = at(player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_());
        // Off the lines nothing is drawn and, unlike spent, no stain is charged either.
        if (s.near() == null) return;
        draw(player.f_8924_, s.near().line(),
                CharacterService.activeCharacterId(player.m_20148_()).orElse(""), wylm,
                stainAmount * AurenApi.stainFactor(player));
    }

    /** Clamped at zero: a drained line is silent, not negative. */
    public static void draw(MinecraftServer server, Lines.Line line, String characterId,
            double wylm, double stainAmount) {
        AedreData data = AedreData.get(server);
        // Changes are written straight into the returned state; nothing stores it back.
        AedreData.LineState s = data.state(line);
        // Lines the API does not let deplete take nothing.
        double took = AurenApi.mayDeplete(line.name)
                ? Math.min(wylm, Math.max(0, s.available))
                : 0;
        // took never exceeds what is available; e.g. available 1.5 and a draw of 2 take 1.5 and
        // leave 0. A negative available takes nothing.
        s.available -= took;
        // Only what was actually taken is owed to the web app, per line and per character.
        if (took > 0) {
            data.owed.computeIfAbsent(line.name, k -> new HashMap<>())
                    .merge(characterId, took, Double::sum);
        }
        // Stain is charged even when the line gave nothing, including on lines that may not
        // deplete.
        if (!characterId.isEmpty() && stainAmount > 0) {
            data.stain.merge(characterId, stainAmount, Double::sum);
            data.stainOwed.merge(characterId, stainAmount, Double::sum);
        }
        data.m_77762_();
    }

    // ----------------------------------------------------------------
    // The seconds-scale loop
    // ----------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        if (!Lines.active()) return;
        // The offsets 3, 11, 17, 29, 41 and 53 share no remainder under the 20, 40, 600 and 1200
        // periods, so no two jobs ever land on the same tick.
        int now = server.m_129921_();
        if (now % 20 == 3) {
            // Reconciling here keeps the cached standing at most 20 ticks old.
            for (ServerPlayer player : server.m_6846_().m_11314_()) reconcile(player);
            trickle(server);
        }
        if (now % 40 == 11) Stones.breathe(server);
        if (now % FLUSH_TICKS == 17) flush(server);
        if (now % POLL_TICKS == 29) poll(server);
        if (now % POLL_TICKS == 41) AedreStorms.consider(server);
        if (now % POLL_TICKS == 53) Godas.drain(server);
    }

    /** Bring the side tables up on world start and say what we found. */
    public static void onServerStarted(MinecraftServer server) {
        AurenMod.LOG.info("Auren: the Ǣdre: {}", Lines.load());
        AurenMod.LOG.info("Auren: traditions: {}", Traditions.load());
        AurenMod.LOG.info("Auren: gods: {}", Godas.load());
        // The three tables are loaded and logged even with no lines configured; the poll and the
        // connect are skipped then.
        if (!Lines.active()) return;
        // Prime the ledger and catch up with the web app.
        AedreData.get(server);
        poll(server);
        AedreStorms.connect();
    }

    /** Managed mana regen for one player: only ever the standing shading. */
    private static void reconcile(ServerPlayer player) {
        Standing s = at(player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_());
        standing.put(player, s);
        if (!lookedForRegen) {
            lookedForRegen = true;
            regenAttribute = ForgeRegistries.ATTRIBUTES.getValue(
                    new ResourceLocation("irons_spellbooks", "mana_regen"));
        }
        if (regenAttribute == null) return;
        AttributeInstance instance = player.m_21051_(regenAttribute);
        if (instance == null) return;
        // MULTIPLY_TOTAL scales the total by one plus the amount, so strength 1.3 becomes +0.3 and
        // regen × 1.3, while strength 1 needs no modifier.
        double want = s.strength() - 1;
        AttributeModifier have = instance.m_22111_(REGEN);
        // Changes under 0.005 keep the existing modifier; e.g. having 0.302 and wanting 0.300 does
        // nothing.
        if (have != null && Math.abs(have.m_22218_() - want) < 0.005) return;
        // The old modifier is removed before a new one with the same UUID is added.
        if (have != null) instance.m_22120_(REGEN);
        // A near-zero want leaves regen with no modifier at all.
        if (Math.abs(want) >= 0.005) {
            instance.m_22118_(new AttributeModifier(REGEN, "Auren: the Ǣdre", want,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    public static void onLogout(ServerPlayer player) {
        // Removed explicitly as well as through the weak keys, so a returning player starts from
        // NONE.
        standing.remove(player);
    }

    // ----------------------------------------------------------------
    // Refill and reports to the web app
    // ----------------------------------------------------------------

    /**
     * Refill each line locally by a second's worth, once the web app has not been
     * heard from on it for five minutes.
     */
    private static void trickle(MinecraftServer server) {
        AedreData data = AedreData.get(server);
        long nowS = System.currentTimeMillis() / 1000;
        for (Lines.Line line : Lines.all()) {
            AedreData.LineState s = data.state(line);
            // Nothing local inside five minutes of a report.
            if (nowS - s.heardAt < 300) continue;
            if (s.available >= s.capacity) continue;
            // Called every 20 ticks, it adds refillPerHour / 3600 and stops at capacity; e.g. 360
            // per hour adds 0.1 per call.
            s.available = Math.min(s.capacity, s.available + s.refillPerHour / 3600.0);
            data.m_77762_();
        }
    }

    /** Send what the draws owe the web app, at most 64 draws per call. */
    static void flush(MinecraftServer server) {
        // While a report is in flight the owed maps just keep growing, and the next period sends
        // them.
        if (flushing) return;
        AedreData data = AedreData.get(server);
        List<ApiModels.AedreDraw> draws = new ArrayList<>();
        // Each character's whole owed stain goes on its first draw in the batch; later draws for
        // the same character carry stain 0.
        Map<String, Integer> stainTaken = new HashMap<>(); // one character, one stain draw per period
        for (Map.Entry<String, Map<String, Double>> line : data.owed.entrySet()) {
            // A full batch of 64 stops the whole loop, so every later line waits.
            if (draws.size() >= 64) break; // next period settles the rest
            // Largest-remainder split: the flush emits whole wemm, so the fractions
            // ride on for later periods instead of being rounded away draw by draw.
            List<Map.Entry<String, Double>> owing = new ArrayList<>(line.getValue().entrySet());
            double total = owing.stream().mapToDouble(Map.Entry::getValue).sum();
            // spare counts the whole units lost by flooring each share; e.g. owing 1.6, 0.7 and
            // 0.7 totals 3, but the floors sum to 1, so spare is 2.
            int spare = whole(total) - owing.stream().mapToInt(e -> whole(e.getValue())).sum();
            // Sorted by fractional part, largest first; in that example the two 0.7 shares get the
            // spares, and all three send 1.
            owing.sort((a, b) -> Double.compare(
                    b.getValue() - Math.floor(b.getValue()),
                    a.getValue() - Math.floor(a.getValue())));
            for (Map.Entry<String, Double> who : owing) {
                if (draws.size() >= 64) break; // the rest of this line waits for the next period
                int amount = whole(who.getValue());
                if (spare > 0) {
                    amount++;
                    spare--;
                }
                String id = who.getKey();
                int stain = 0;
                // The empty id is a draw with no character; it carries no stain and is sent with a
                // null id.
                if (!id.isEmpty() && !stainTaken.containsKey(id)) {
                    stain = whole(data.stainOwed.getOrDefault(id, 0.0));
                    stainTaken.put(id, stain);
                }
                // Entries with nothing whole to send stay in owed untouched.
                if (amount <= 0 && stain <= 0) continue; // fractions keep accruing
                draws.add(new ApiModels.AedreDraw(line.getKey(),
                        id.isEmpty() ? null : id, amount, stain));
            }
        }
        // Stain rides along for characters with no draw of their own, and only once
        // it owes at least a whole wemm (carried on the first line; with no lines,
        // it keeps accruing).
        if (draws.size() < 64) {
            // Characters handled above are skipped even if their stain was zero then.
            for (Map.Entry<String, Double> e : data.stainOwed.entrySet()) {
                if (stainTaken.containsKey(e.getKey())) continue;
                // Under one whole unit, or with no line to carry it, the stain stays owed.
                if (whole(e.getValue()) < 1 || Lines.all().isEmpty()) continue;
                // Sent as a zero-amount draw on the first configured line.
                draws.add(new ApiModels.AedreDraw(Lines.all().get(0).name, e.getKey(), 0,
                        whole(e.getValue())));
                if (draws.size() >= 64) break;
            }
        }
        if (draws.isEmpty()) return;
        // Set only when something is actually sent, and cleared as soon as the reply is handled.
        flushing = true;
        // The reply is applied through AurenServer.onServerThread, and the ledger is fetched again
        // inside it.
        AurenHttp.aedreDraw(draws).thenAccept(result -> AurenServer.onServerThread(server, () -> {
            flushing = false;
            // On any failure or missing results, owed and stainOwed are left as they are, so
            // everything is sent again later.
            if (!(result instanceof ApiResult.Ok<ApiModels.AedreReport> ok) || ok.body().results == null) return;
            AedreData d = AedreData.get(server);
            // Results are matched to draws by position; extra entries on either side are ignored.
            for (int i = 0; i < Math.min(draws.size(), ok.body().results.size()); i++) {
                ApiModels.AedreDraw sent = draws.get(i);
                ApiModels.AedreResult got = ok.body().results.get(i);
                String id = sent.characterId == null ? "" : sent.characterId;
                Map<String, Double> by = d.owed.get(sent.line);
                if (by != null) {
                    // Whatever was sent beyond this character's own debt (the rounded-up
                    // spare) comes off the others owing on the line.
                    double over = Math.max(0, sent.amount - by.getOrDefault(id, 0.0));
                    by.computeIfPresent(id, (k, v) -> v - sent.amount <= 1e-6 ? null : v - sent.amount);
                    // The excess comes off other debtors on the same line, in the map's iteration
                    // order, until it is used up.
                    Iterator<Map.Entry<String, Double>> it = by.entrySet().iterator();
                    while (it.hasNext() && over > 1e-6) {
                        Map.Entry<String, Double> other = it.next();
                        double take = Math.min(other.getValue(), over);
                        over -= take;
                        if (other.getValue() - take <= 1e-6) it.remove();
                        else other.setValue(other.getValue() - take);
                    }
                    // An emptied line leaves owed, so hear sums zero unreported for it.
                    if (by.isEmpty()) d.owed.remove(sent.line);
                }
                if (!id.isEmpty()) {
                    // Only the stain actually sent is cleared, so fractions under a whole unit
                    // stay owed.
                    d.stainOwed.computeIfPresent(id, (k, v) -> v - sent.wemm <= 1e-9 ? null : v - sent.wemm);
                    if (got.wemm != null) {
                        // Never below the web app's count plus what is still owed.
                        d.stain.merge(id, got.wemm + d.stainOwed.getOrDefault(id, 0.0), Math::max);
                    }
                }
                // A refused draw is only logged; its amount has already come off owed above.
                if (got.error != null) {
                    AurenMod.LOG.warn("Auren: the web app refused a draw on {} for {} ({})",
                            sent.line, id.isEmpty() ? "nobody" : id, got.error);
                }
            }
            // Line numbers are adopted after owed has been reduced, so only debt still unsent is
            // subtracted.
            hear(server, ok.body().lines);
            d.m_77762_();
        }));
    }

    private static int whole(double amount) {
        // The 1e-6 nudge stops a sum like 2.9999999 from flooring to 2.
        return (int) Math.floor(amount + 1e-6);
    }

    /** The cheap poll: refresh heard availability without sending a thing. */
    static void poll(MinecraftServer server) {
        // Skipped while a flush is in flight; that reply carries line numbers too.
        if (flushing) return;
        AurenHttp.aedreLines().thenAccept(result -> AurenServer.onServerThread(server, () -> {
            // A failed poll changes nothing, and heardAt stays old, so the local trickle goes on.
            if (result instanceof ApiResult.Ok<ApiModels.AedreReport> ok) hear(server, ok.body().lines);
        }));
    }

    /**
     * Adopt the web app's numbers, less what we have drawn but not yet reported.
     */
    private static void hear(MinecraftServer server, @Nullable List<ApiModels.AedreLine> lines) {
        if (lines == null) return;
        AedreData data = AedreData.get(server);
        long nowS = System.currentTimeMillis() / 1000;
        for (ApiModels.AedreLine heard : lines) {
            // Names missing from the local configuration are ignored.
            Lines.Line line = heard.name == null ? null : Lines.byName(heard.name);
            if (line == null) continue; // not a line we know
            AedreData.LineState s = data.state(line);
            // Draws taken locally but not yet cleared by a flush reply.
            double unreported = data.owed.getOrDefault(line.name, Map.of())
                    .values().stream().mapToDouble(Double::doubleValue).sum();
            // Capacity is at least 1 and refill at least 0, whatever the web app sends.
            s.capacity = Math.max(1, heard.capacity);
            s.refillPerHour = Math.max(0, heard.refillPerHour);
            // e.g. heard 50 with 8 unreported gives 42, then clamped between 0 and capacity.
            s.available = Math.max(0, Math.min(s.capacity, heard.available - unreported));
            // Marks the line as heard, which pauses trickle on it for 300 seconds.
            s.heardAt = nowS;
        }
        data.m_77762_();
    }

    // ----------------------------------------------------------------
    // Stain heard from the web app
    // ----------------------------------------------------------------

    /**
     * A character's stain as the web app knows it. It only ever raises ours, with
     * the stain still owed kept on top.
     */
    public static void heardStain(MinecraftServer server, String characterId, int stain) {
        AedreData data = AedreData.get(server);
        // Only raises: a lower or equal heard value is ignored.
        if (stain > data.stainOf(characterId)) {
            // Owed stain is added on top; e.g. heard 12 with 1.5 owed stores 13.5.
            data.stain.put(characterId, stain + data.stainOwed.getOrDefault(characterId, 0.0));
            data.m_77762_();
        }
    }

    /** The roster was heard from: adopt each character's stain. */
    public static void onRosterSynced(ServerPlayer player) {
        if (!Lines.active()) return;
        for (RosterCharacter c : RosterService.charactersOf(player.m_20148_())) {
            // Missing, zero or negative values are skipped.
            if (c.wemm != null && c.wemm > 0) heardStain(player.f_8924_, c.id, c.wemm);
        }
    }

    /** Healthy lines hurry crops near them along; dry ones hold them back. */
    public static void onCropGrow(BlockEvent.CropGrowEvent.Pre event) {
        // A crop already denied is left alone.
        if (!Lines.active() || event.getResult() == Event.Result.DENY) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        BlockPos pos = event.getPos();
        Lines.Near near = Lines.felt(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
        if (near == null) return;
        double health = AedreData.get(level.m_7654_()).health(near.line());
        double close = near.closeness();
        // At health 0.7 and above, growth is forced with chance 0.25 × closeness. At 0.3 and below
        // it is blocked with chance 0.6 × closeness × (1 − health/0.3); e.g. health 0.15 and
        // closeness 1 give 0.3. Between the two nothing changes.
        if (health >= 0.7 && level.f_46441_.m_188500_() < 0.25 * close) {
            event.setResult(Event.Result.ALLOW);
        } else if (health <= 0.3 && level.f_46441_.m_188500_() < 0.6 * close * (1.0 - health / 0.3)) {
            event.setResult(Event.Result.DENY);
        }
    }

    // ----------------------------------------------------------------
    // Particles
    // ----------------------------------------------------------------

    static void glitter(ServerLevel level, @Nullable ServerPlayer only, double x, double y, double z, int count) {
        // With a player given, the call takes that player and uses a tighter spread and no speed;
        // otherwise the burst is wider and slightly moving.
        if (only != null) {
            level.m_8624_(only, ParticleTypes.f_123810_, true, x, y, z, count, 0.1, 0.25, 0.1, 0.0);
        } else {
            level.m_8767_(ParticleTypes.f_123810_, x, y, z, count, 0.25, 0.5, 0.25, 0.005);
        }
    }

    /** All players the periodic particle passes consider. */
    static Iterator<ServerPlayer> players(MinecraftServer server) {
        return server.m_6846_().m_11314_().iterator();
    }

    // ----------------------------------------------------------------
    // Operator surface
    // ----------------------------------------------------------------

    /**
     * Snapshot for operators: each line's availability, health, refill, unreported
     * draws and when the web app was last heard, then the stones and siphons.
     */
    public static java.util.List<String> describe(MinecraftServer server) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // With no lines, the only entry names the config file.
        if (!Lines.active()) {
            out.add("The Ǣdre is off: no lines in " + Lines.configFile().getFileName() + ".");
            return out;
        }
        AedreData data = AedreData.get(server);
        long nowS = System.currentTimeMillis() / 1000;
        for (Lines.Line line : Lines.all()) {
            AedreData.LineState s = data.state(line);
            double owed = data.owed.getOrDefault(line.name, Map.of()).values()
                    .stream().mapToDouble(Double::doubleValue).sum();
            // Health is shown as a rounded percentage, and a heardAt of 0 as never.
            out.add(String.format("%s: %.2f of %d (%d%%), refills %d/h, %.2f unreported, web app heard %s",
                    line.name, s.available, s.capacity, Math.round(100 * data.health(line)),
                    s.refillPerHour, owed, s.heardAt == 0 ? "never" : (nowS - s.heardAt) + "s ago"));
        }
        out.add(data.stones.size() + " standing stone(s), " + data.siphons.size() + " siphon(s)");
        return out;
    }

    /** Drop cached standing, resend and re-export the lines, and catch up with the web app. */
    public static void reload(MinecraftServer server) {
        // After clearing, standingOf gives NONE until the next reconcile, within 20 ticks.
        standing.clear();
        LineSync.resendAll(server);
        LineMap.export(server, true);
        if (!Lines.active()) return;
        AedreData.get(server);
        poll(server);
        AedreStorms.connect();
    }

    /** Report our draws to the web app now. */
    public static void reportNow(MinecraftServer server) {
        if (!Lines.active()) return;
        // Reconciling first means spells and regen use current positions at once.
        for (ServerPlayer player : server.m_6846_().m_11314_()) reconcile(player);
        flush(server);
        // If flush has just started a report, this poll returns at once and that report's reply
        // brings the numbers instead.
        poll(server);
    }
}
