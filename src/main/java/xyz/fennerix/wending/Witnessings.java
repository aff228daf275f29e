/*
 * Loads the seven Witnessing definitions from JSON data on each reload and tracks each player's
 * progress toward them. Progress lives in a "witness" compound inside the player's state tag:
 * progress, season and keep write stored counters, seen seasons and hooks there, then call check.
 * check announces each newly kept Witnessing once, records it in a "kept" list, and grants a
 * one-time book note when all seven are noted. A Witnessing is kept when every need of at least
 * one of its options holds. Some counters are stored values and others are computed from formula
 * and fragment lists; offeringFits and seasonOf are standalone helpers.
 */
package xyz.fennerix.wending;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * The seven Witnessings, loaded from data. Each is kept once any one of its
 * options has all of its needs (counters or named hooks) met.
 */
public final class Witnessings extends SimpleJsonResourceReloadListener {
    /**
     * Order matters: check announces in this order, keptCount walks it, and apply rejects any file
     * id not in it.
     */
    public static final List<String> SEVEN = List.of(
            "thalara", "dhruven", "ashvara", "vayun", "nera", "morveth", "solith");
    /** The progress counters a Witnessing may demand. */
    public static final Set<String> COUNTERS = Set.of("harvest_seasons", "formulas", "strange",
            "fragments", "contradictions", "storm_seconds", "experiment", "towns");
    /** Offering kinds each patron accepts. */
    public static final Map<String, Set<String>> PATRON_KINDS = Map.of(
            "thalara", Set.of("Wood"), "dhruven", Set.of("Stone", "Ore"),
            "ashvara", Set.of("Flesh"), "vayun", Set.of("Storm", "Sound"),
            "nera", Set.of("Water"), "morveth", Set.of("Flesh", "Glass"),
            "solith", Set.of("Flame", "Light", "Glass"));

    /**
     * apply ensures exactly one of counter or hook is non-empty and that count is between 1 and
     * 100000; kept ignores count for hook needs.
     */
    public record Need(String counter, int count, String hook) {}
    /**
     * anyOf is a list of alternatives: one option is enough, but every need inside that option
     * must hold.
     */
    public record Witnessing(String id, String witness, String responsibility,
                             List<List<Need>> anyOf) {}

    /**
     * Replaced as a whole on each successful reload and never changed in place. Until the first
     * load it is empty, so kept returns false for every id and allKept is false.
     */
    private static Map<String, Witnessing> all = Map.of();

    public Witnessings() { super(new Gson(), "witnessings"); }

    protected void apply(Map<ResourceLocation, JsonElement> files,
                         ResourceManager manager, ProfilerFiller profiler) {
        // Built apart from all, so a throw partway through a reload leaves the previously loaded
        // map in use.
        Map<String, Witnessing> next = new TreeMap<>();
        for (var file : files.entrySet()) {
            // Only keys whose m_135827_ equals auren_wending are read; the other part of the key,
            // m_135815_, becomes the Witnessing id.
            if (!file.getKey().m_135827_().equals("auren_wending")) continue;
            JsonObject j = file.getValue().getAsJsonObject();
            String id = file.getKey().m_135815_();
            // One bad file id aborts the whole reload, not just that file.
            if (!SEVEN.contains(id))
                throw new IllegalArgumentException("[Wending] Unknown Witness " + id);
            List<List<Need>> any = new ArrayList<>();
            for (JsonElement option : j.getAsJsonArray("anyOf")) {
                List<Need> needs = new ArrayList<>();
                for (JsonElement n : option.getAsJsonArray()) {
                    JsonObject o = n.getAsJsonObject();
                    // A missing counter or hook reads as "" and a missing count reads as 1. For
                    // example, {"hook":"x","count":0} still fails on the count check.
                    String counter = o.has("counter") ? o.get("counter").getAsString() : "";
                    String hook = o.has("hook") ? o.get("hook").getAsString() : "";
                    int count = o.has("count") ? o.get("count").getAsInt() : 1;
                    // The equal-emptiness test rejects both a need with neither field and a need
                    // with both. The hook pattern is the same one keep accepts, so every hook
                    // named in data can be set.
                    if (counter.isEmpty() == hook.isEmpty()
                            || (!counter.isEmpty() && !COUNTERS.contains(counter))
                            || (!hook.isEmpty() && !hook.matches("[a-z_]{1,32}"))
                            || count < 1 || count > 100_000)
                        throw new IllegalArgumentException(
                                "[Wending] Invalid Witnessing need in " + id);
                    needs.add(new Need(counter, count, hook));
                }
                // An empty option would hold vacuously in kept and keep the Witnessing at once, so
                // it is rejected.
                if (needs.isEmpty())
                    throw new IllegalArgumentException(
                            "[Wending] Empty Witnessing option in " + id);
                any.add(needs);
            }
            // Both witness and responsibility must be present in the file.
            next.put(id, new Witnessing(id, j.get("witness").getAsString(),
                    j.get("responsibility").getAsString(), any));
        }
        // All or nothing: with no matching files, all ends up empty and nothing can be kept.
        // Otherwise all seven must be present, and because ids are checked against SEVEN, a size
        // of seven means each one appears exactly once.
        if (!next.isEmpty() && next.size() != SEVEN.size())
            throw new IllegalArgumentException(
                    "[Wending] All seven Witnessings must be defined");
        all = Map.copyOf(next);
    }

    /** Reload entry point; delegates to {@link #apply}. */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files,
                           ResourceManager manager, ProfilerFiller profiler) {
        apply(files, manager, profiler);
    }

    public static Map<String, Witnessing> all() { return all; }

    /**
     * Computes a counter's current value. The four list-based counters are recounted from the
     * state on every call instead of being stored. For example, with formulas ["a","b","c"], where
     * a is normal, b is strange and c is unknown to Formulas, "formulas" gives 1 and "strange"
     * gives 1.
     */
    static int counter(CompoundTag state, String counter) {
        CompoundTag w = state.m_128469_("witness");
        return switch (counter) {
            case "formulas" -> (int) State.strings(state, "formulas").stream()
                    .filter(id -> Formulas.get(id) != null
                            && !Formulas.get(id).strange()).count();
            case "strange" -> (int) State.strings(state, "formulas").stream()
                    .filter(id -> Formulas.get(id) != null
                            && Formulas.get(id).strange()).count();
            // Counts every recorded fragment id, including ids that Fragments does not know;
            // "contradictions" below counts only known fragments that contradict.
            case "fragments" -> State.strings(state, "fragments").size();
            case "contradictions" -> (int) State.strings(state, "fragments").stream()
                    .filter(id -> Fragments.all().containsKey(id)
                            && Fragments.all().get(id).contradicts()).count();
            // Counts the distinct seasons recorded by season().
            case "harvest_seasons" -> w.m_128437_("seasons", 8).size();
            // Any other counter is the stored value that progress writes.
            default -> w.m_128451_(counter);
        };
    }

    public static boolean kept(CompoundTag state, String id) {
        Witnessing def = all.get(id);
        if (def == null) return false;
        CompoundTag hooks = state.m_128469_("witness").m_128469_("hooks");
        for (List<Need> option : def.anyOf) {
            boolean ok = true;
            for (Need n : option) {
                // A hook need holds once keep has set that hook; a counter need holds when
                // counter(state, name) is at least count.
                boolean met = !n.hook.isEmpty()
                        ? hooks.m_128471_(n.hook) : counter(state, n.counter) >= n.count;
                // Stops at the first unmet need and moves on to the next option.
                if (!met) { ok = false; break; }
            }
            if (ok) return true;
        }
        return false;
    }

    public static int keptCount(CompoundTag state) {
        return (int) SEVEN.stream().filter(w -> kept(state, w)).count();
    }

    public static boolean allKept(CompoundTag state) {
        // Requires all seven definitions to be loaded as well as all seven to be kept.
        return all.size() == SEVEN.size() && keptCount(state) == SEVEN.size();
    }

    /** Adds to a capped counter, then re-evaluates the Witnessings. */
    public static void progress(ServerPlayer p, String counter, int delta) {
        // Does nothing, including no check, when the feature is off or the player has no
        // character.
        if (!Config.on("road_witness") || Mana.id(p) == null) return;
        CompoundTag state = Mana.state(p);
        // A delta of 0 writes nothing but still runs check, so changes to computed counters such
        // as formulas or fragments can be evaluated.
        if (delta != 0) {
            CompoundTag w = state.m_128469_("witness");
            // Only an upper cap of 1000000 is applied; a negative delta lowers the stored value.
            w.m_128405_(counter, Math.min(1_000_000, w.m_128451_(counter) + delta));
            // The compound is written back so that a newly created witness compound is stored in
            // the state.
            state.m_128365_("witness", w);
        }
        check(p, state);
    }

    /** Records a season the first time it is seen, then re-evaluates. */
    public static void season(ServerPlayer p, String season) {
        if (!Config.on("road_witness") || Mana.id(p) == null) return;
        CompoundTag state = Mana.state(p);
        CompoundTag w = state.m_128469_("witness");
        ListTag seasons = w.m_128437_("seasons", 8);
        // A season seen before returns early, without re-running check.
        for (Tag s : seasons)
            if (s.m_7916_().equals(season)) return;
        seasons.add(StringTag.m_129297_(season));
        w.m_128365_("seasons", seasons);
        state.m_128365_("witness", w);
        check(p, state);
    }

    /** Marks a named hook as done, then re-evaluates. */
    public static void keep(ServerPlayer p, String hook) {
        // Hook names that don't match the data pattern are ignored without any message.
        if (!Config.on("road_witness") || Mana.id(p) == null
                || !hook.matches("[a-z_]{1,32}")) return;
        CompoundTag state = Mana.state(p);
        CompoundTag w = state.m_128469_("witness");
        CompoundTag hooks = w.m_128469_("hooks");
        // Setting a hook that is already set still runs check.
        hooks.m_128379_(hook, true);
        w.m_128365_("hooks", hooks);
        state.m_128365_("witness", w);
        check(p, state);
    }

    static void check(ServerPlayer p, CompoundTag state) {
        CompoundTag w = state.m_128469_("witness");
        // The kept list holds ids that have already been announced. Nothing here removes them, so
        // each Witnessing is announced at most once per state, even if its needs later stop
        // holding.
        ListTag noted = w.m_128437_("kept", 8);
        Set<String> was = new HashSet<>();
        noted.forEach(t -> was.add(t.m_7916_()));
        for (String id : SEVEN) {
            if (was.contains(id) || !kept(state, id)) continue;
            noted.add(StringTag.m_129297_(id));
            p.m_5661_(Component.m_237110_(
                    "auren_wending.witness.kept",
                    new Object[]{Component.m_237115_("witness.auren_wending." + id)}), false);
            // Plays Sounds.CHIME at the player's position with volume 0.8 and pitch 0.7, once for
            // each newly kept Witnessing.
            p.m_284548_().m_5594_(null, p.m_20183_(), Sounds.CHIME.get(),
                    SoundSource.PLAYERS, 0.8f, 0.7f);
        }
        w.m_128365_("kept", noted);
        // The marginsLine flag makes the book note and the "all" message happen only once, even
        // though check runs again on every later progress call.
        if (noted.size() == SEVEN.size() && !w.m_128471_("marginsLine")) {
            w.m_128379_("marginsLine", true);
            Book.note(p, state, "margins", "", "MARGINS",
                    "Let no crown claim what was given to all.", false);
            p.m_5661_(Component.m_237115_("auren_wending.witness.all"), false);
        }
        state.m_128365_("witness", w);
        // Reports the changed state to State after every check, even when nothing new was kept.
        State.get(p.f_8924_).changed(state);
    }

    /** Whether this item fits the patron's offering. */
    public static boolean offeringFits(String patron, ItemStack s) {
        // Patrons not listed here accept nothing. dhruven checks for a flag on the stack's tag
        // instead of the item type.
        return switch (patron) {
            case "thalara" -> s.m_150930_(Items.f_42404_) || s.m_150930_(Items.f_42733_)
                    || s.m_150930_(Items.f_42578_) || s.m_150930_(Items.f_42577_);
            case "dhruven" -> s.m_41782_() && s.m_41783_().m_128471_("auren_wending_wended");
            case "ashvara" -> s.m_204117_(ItemTags.f_13149_);
            case "vayun" -> s.m_150930_(Items.f_42402_);
            case "nera" -> s.m_150930_(Items.f_42589_) || s.m_150930_(AwakeningContent.WATERSKIN.get());
            case "morveth" -> s.m_204117_(ItemTags.f_144319_);
            case "solith" -> s.m_150930_(Items.f_42614_) || s.m_150930_(Items.f_42615_);
            default -> false;
        };
    }

    /** The current Serene Seasons season name, or a seven-day-season fallback. */
    public static String seasonOf(Level level) {
        // Serene Seasons is reached through reflection, so it is optional; any missing class,
        // method or linkage failure falls back to the built-in calendar.
        try {
            Class<?> helper = Class.forName("sereneseasons.api.season.SeasonHelper");
            Object st = helper.getMethod("getSeasonState", Level.class).invoke(null, level);
            Object season = st.getClass().getMethod("getSeason").invoke(st);
            return season.toString().toLowerCase(Locale.ROOT);
        } catch (ReflectiveOperationException | LinkageError absent) {
            // The fallback counts 24000 ticks as one day and seven days as one season, cycling
            // spring to winter. For example, day 30 gives 30/7 = 4, and 4 % 4 = 0 gives spring.
            long day = level.m_46468_() / 24000L;
            return new String[]{"spring", "summer", "autumn", "winter"}[(int) ((day / 7) % 4)];
        }
    }
}
