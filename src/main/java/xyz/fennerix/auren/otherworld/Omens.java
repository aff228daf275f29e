/*
 * Loads omen definitions from the wyrd/omens data files and decides once a second per player
 * whether to show one. m_5787_() parses and checks each file and replaces the list; validate() then
 * checks every omen's condition against the CONDITIONS predicates. second() limits how often a
 * player is looked at and how many omens a character gets per day, filters omens whose condition
 * holds, rolls, picks one by weight, counts and logs it, and show() sends the sign to that player
 * with a sound.
 */
package xyz.fennerix.auren.otherworld;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.auren.aedre.AedreData;
import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.show.Show;

/**
 * Omens loaded from data (wyrd/omens): a sign shown to a player when its named condition holds.
 */
public final class Omens extends SimpleJsonResourceReloadListener {

    /**
     * weight is 1 to 100, used for the pick; night limits an omen to times when the player's level
     * reports night.
     */
    public record Omen(String id, String sign, String condition, int weight, boolean night) {}

    /** The closed catalogue of signs an omen may use. */
    public static final Set<String> SIGNS = Set.of(
            "white_hart", "three_ravens", "moon_ring", "watching_hare", "single_magpie", "owl_by_day",
            "cuckoo_early", "corpse_candle", "dog_howl", "bees_leave", "robin_indoors",
            "crossed_knives_frost", "red_sky", "stone_weeps", "still_wind");

    /** The conditions. An omen naming an unknown one fails validate(). */
    public static final Map<String, Predicate<ServerPlayer>> CONDITIONS = new ConcurrentHashMap<>();
    static {
        // Holds if any hook registered in OwHooks.NOTICED_BY_GOD accepts the player.
        CONDITIONS.put("god_notice", p -> OwHooks.NOTICED_BY_GOD.stream().anyMatch(x -> x.test(p)));
        // These conditions never hold for now, so their signs never appear.
        CONDITIONS.put("creature_near", p -> false);
        CONDITIONS.put("fragment_near", p -> false);
        // Needs a felt line nearby; which line it is does not matter.
        CONDITIONS.put("tide_turning", p -> {
            Lines.Near near = Lines.felt(p.m_20185_(), p.m_20189_());
            if (near == null) return false;
            // For example 10800 gives 4800 and does not hold, while 10801 gives 4801 and does.
            long into = p.f_8924_.m_129783_().m_46468_() % Wyrd.TIDE_TICKS;
            return into > 4800L; // the last fifth of each tide interval
        });
        // Holds when the felt line's stored surgeFrom lies ahead by less than 2400: now 1000 and
        // surgeFrom 3000 leaves 2000 and holds.
        CONDITIONS.put("surge_coming", p -> {
            Lines.Near near = Lines.felt(p.m_20185_(), p.m_20189_());
            if (near == null) return false;
            long now = p.f_8924_.m_129783_().m_46467_();
            long from = OwData.get(p.f_8924_).tide(near.line().name).m_128454_("surgeFrom");
            return from > now && from - now < 2400L;
        });
        // Off when the knots flag is off, even when a knot is in reach.
        CONDITIONS.put("at_knot", p -> Ow.on("lines.knots")
                && Knots.at(p.f_8924_, p.m_20185_(), p.m_20189_()) != null);
        // Uses the same DYING_BELOW threshold that LineSync sends to clients as dying.
        CONDITIONS.put("dying_line", p -> {
            Lines.Near near = Lines.felt(p.m_20185_(), p.m_20189_());
            return near != null && AedreData.get(p.f_8924_).health(near.line()) < OtherworldConfig.DYING_BELOW.get();
        });
    }

    public Omens() { super(new Gson(), "wyrd/omens"); }

    /**
     * Replaced wholesale on each reload and read by validate(), all() and second().
     */
    private static List<Omen> all = List.of();

    /**
     * Files are walked in ResourceLocation order, so the list order, and with it the index the
     * weighted pick returns, does not depend on map order. Any bad file throws before the
     * assignment at the end, so the previous list stays in place.
     */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<Omen> next = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : new TreeMap<>(files).entrySet()) {
            JsonObject json = entry.getValue().getAsJsonObject();
            Omen omen = new Omen(entry.getKey().m_135815_(),
                    json.get("sign").getAsString(), json.get("condition").getAsString(),
                    json.get("weight").getAsInt(), json.has("night") && json.get("night").getAsBoolean());
            // Condition names are only checked for blankness here; validate() checks them against
            // the known predicates.
            if (!SIGNS.contains(omen.sign) || omen.weight < 1 || omen.weight > 100 || omen.condition.isBlank())
                throw new IllegalArgumentException("[Auren] Invalid omen " + entry.getKey());
            next.add(omen);
        }
        all = List.copyOf(next);
    }

    /** Boot gate: every omen's condition must be a known predicate. */
    public static void validate() {
        // Must run after the data has loaded; before that the list is empty and nothing is
        // checked.
        for (Omen o : all)
            if (!CONDITIONS.containsKey(o.condition))
                throw new IllegalStateException("[Auren] Omen " + o.id + " names unknown condition " + o.condition);
    }

    public static List<Omen> all() { return all; }

    /**
     * Last time each player was looked at.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /** Called per player per second: decides, rolls, shows. */
    public static void second(ServerPlayer p) {
        // Called before the omen checks, so the omens flag or an empty list never stops it.
        Wild.doors(p); // runs every second, whatever the omen settings
        if (!Ow.on("wyrd.omens") || all.isEmpty()) return;
        long now = p.f_8924_.m_129783_().m_46467_();
        // Stamped before the character, quota and roll checks, so a look that shows nothing still
        // waits 1200 before the next.
        if (now - LAST.getOrDefault(p.m_20148_(), -10000L) < 1200) return; // at most one look a minute
        LAST.put(p.m_20148_(), now);
        String who = AurenApi.characterId(p);
        if (who == null) return; // no active character: no omens
        CompoundTag charData = OwData.get(p.f_8924_).character(who);
        // The day number resets the per-character count: times 0 to 23999 are day 0 and 24000
        // starts day 1.
        long day = p.f_8924_.m_129783_().m_46468_() / 24000L;
        if (charData.m_128454_("omenDay") != day) { charData.m_128356_("omenDay", day); charData.m_128405_("omens", 0); }
        if (charData.m_128451_("omens") >= OtherworldConfig.OMENS_PER_DAY.get()) return;
        boolean night = p.m_9236_().m_46462_();
        // A condition missing from the map is skipped here rather than failing, in case validate()
        // was not run.
        List<Omen> pool = all.stream().filter(o -> (!o.night || night)
                && CONDITIONS.get(o.condition) != null && CONDITIONS.get(o.condition).test(p)).toList();
        if (pool.isEmpty()) return;
        // The roll is made only when at least one omen qualifies.
        if (!Rolls.chance(p.f_8924_, "omen.chance", who, 15)) return;
        // The weights array follows the pool's order, so the returned index picks the matching
        // omen.
        Omen picked = pool.get(Rolls.weighted(p.f_8924_, "omen.pick", who,
                pool.stream().mapToInt(Omen::weight).toArray()));
        // The count goes up only for an omen actually shown.
        charData.m_128405_("omens", charData.m_128451_("omens") + 1);
        OwData.get(p.f_8924_).m_77762_();
        AurenAudit.line(p.f_8924_, "omen " + picked.id + " character=" + who + " condition=" + picked.condition);
        show(p, picked.sign);
    }

    /** A sign, placed 24 blocks ahead along the player's look. */
    public static void show(ServerPlayer p, String sign) {
        // The sign is sent to this player alone.
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "omen");
        t.m_128359_("sign", sign);
        Vec3 look = p.m_20154_();
        // Only the x and z of the look are used, so looking down shortens the offset: look (0.6,
        // -0.8, 0) moves x by 14.4, and y stays at the player's own height.
        t.m_128347_("x", p.m_20185_() + look.f_82479_ * 24);
        t.m_128347_("y", p.m_20186_());
        t.m_128347_("z", p.m_20189_() + look.f_82481_ * 24);
        Show.send(p, t);
        // The sound plays at the player's own block position, not where the sign is placed.
        p.m_284548_().m_5594_(null, p.m_20183_(), OwSounds.get("omen.sign"), SoundSource.AMBIENT, 0.4F, 1.0F);
    }
}
