/*
 * Loads formula definitions from the "formulas" data folder and builds an id-to-spec map and a
 * combination-to-id index. A reload publishes both only after every check passes, so a throwing
 * reload leaves the previous maps in use. The static helpers read a character's saved tag to
 * derive its grammar tokens and known formulas, record learning and smudges, and reveal key
 * positions as hunches.
 */
package xyz.fennerix.wending;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import xyz.fennerix.wending.core.FormulaSpec;
import xyz.fennerix.wending.core.GlyphKeys;
import xyz.fennerix.wending.core.Grammar;
import xyz.fennerix.wending.core.PowerSpec;

public final class Formulas extends SimpleJsonResourceReloadListener {
    /**
     * Empty until the first successful reload; ready reports whether that has happened.
     */
    private static Map<String, FormulaSpec> all = Map.of();
    private static Map<String, String> byCombination = Map.of();

    public Formulas() { super(new Gson(), "formulas"); }

    protected void apply(Map<ResourceLocation, JsonElement> files,
            ResourceManager manager, ProfilerFiller profiler) {
        // A TreeMap keeps all() in id order.
        Map<String, FormulaSpec> next = new TreeMap<>();
        Map<String, String> combos = new HashMap<>();
        for (var file : files.entrySet()) {
            // Only entries in the auren_wending namespace are read; the rest are skipped.
            if (!file.getKey().m_135827_().equals("auren_wending")) continue;
            String id = file.getKey().m_135815_();
            FormulaSpec spec = FormulaSpec.parse(id, file.getValue().getAsJsonObject());
            // Two formulas with one combination abort the reload, and the message names both ids.
            String previous = combos.putIfAbsent(spec.combination(), id);
            if (previous != null) throw new IllegalArgumentException(
                "[Wending] Formulas " + previous + " and " + id + " share one combination");
            next.put(id, spec);
        }
        // Every legacy power id must also exist as a formula id with the same name.
        for (String legacy : PowerSpec.ALL.keySet())
            if (!next.containsKey(legacy))
                throw new IllegalArgumentException(
                    "[Wending] Migrated power " + legacy + " has no formula");
        all = Collections.unmodifiableMap(next);
        byCombination = Map.copyOf(combos);
        Wending.LOG.info("[Wending] {} formulas loaded", all.size());
    }

    public static FormulaSpec get(String id) { return all.get(id); }
    public static Map<String, FormulaSpec> all() { return all; }
    /**
     * Returns null when no formula claims the combination.
     */
    public static FormulaSpec byCombination(String combo) {
        String id = byCombination.get(combo); return id == null ? null : all.get(id);
    }
    public static boolean ready() { return !all.isEmpty(); }

    /**
     * Tokens come in a fixed order: verb, kind, shape, then each modifier.
     */
    public static List<String> tokens(FormulaSpec f) {
        List<String> t = new ArrayList<>();
        t.add(Grammar.token("verb", f.verb().id()));
        t.add(Grammar.token("kind", f.kind()));
        t.add(Grammar.token("shape", f.shape().id()));
        for (Grammar.Modifier m : f.modifiers()) t.add(Grammar.token("mod", m.id()));
        return t;
    }

    /**
     * The result combines the starting set, the saved grammar strings, a kind token for each
     * non-empty bent or extraBent, a kind for each discipline whose skill node is held, and all
     * tokens of known formulas. Saved formula ids that are no longer loaded are skipped.
     */
    public static Set<String> grammar(CompoundTag state) {
        Set<String> g = Grammar.starting();
        g.addAll(State.strings(state, "grammar"));
        for (String key : List.of("bent", "extraBent"))
            if (!state.m_128461_(key).isEmpty())
                g.add(Grammar.token("kind", state.m_128461_(key)));
        Set<String> skills = State.strings(state, "skills");
        PowerSpec.DISCIPLINES.forEach((kind, node) -> {
            if (skills.contains(node)) g.add(Grammar.token("kind", kind));
        });
        for (String id : State.strings(state, "formulas")) {
            FormulaSpec f = all.get(id);
            if (f != null) g.addAll(tokens(f));
        }
        return g;
    }

    public static Set<String> known(CompoundTag state) {
        // With grammar on, only learned formulas count; otherwise skills plus those learned
        // formulas that are legacy power ids.
        if (Config.on("grammar")) return State.strings(state, "formulas");
        Set<String> out = State.strings(state, "skills");
        for (String id : State.strings(state, "formulas"))
            if (PowerSpec.ALL.containsKey(id)) out.add(id);
        return out;
    }

    public static boolean smudged(CompoundTag state, String id) {
        return State.strings(state, "smudged").contains(id);
    }

    public static void learn(ServerPlayer p, CompoundTag state, String id, boolean smudge) {
        // An unknown id is ignored, but a forgotten one throws.
        FormulaSpec f = all.get(id); if (f == null) return;
        Set<String> memory = State.strings(state, "forgotten");
        if (memory.contains(id)) throw new IllegalArgumentException("The page will not stay in your memory; the Toll took it.");
        State.add(state, "formulas", id);
        Set<String> smudges = State.strings(state, "smudged");
        // Every call sets or clears the smudge, so learning again without smudge clears an earlier
        // one.
        if (smudge) smudges.add(id); else smudges.remove(id);
        State.set(state, "smudged", smudges);
        State.get(p.f_8924_).changed(state);
    }

    private static final String HUNCH_TEXT = "%s: the %s mark is %s.";

    public static String hunch(ServerPlayer p, CompoundTag state, String id) {
        FormulaSpec f = all.get(id); if (f == null) return "";
        // The key depends on the world secret, the id, the formula's key length and its alphabet,
        // so it stays the same for a given world and formula.
        int[] key = GlyphKeys.key(State.get(p.f_8924_).secret(), id, f.keyLength(), f.alphabet());
        CompoundTag hunches = state.m_128469_("hunches");
        String known = hunches.m_128461_(id);
        List<Integer> open = new ArrayList<>();
        // Revealed positions are stored as "pos:value," entries. For example, with "0:3," and a
        // key of length 3, positions 1 and 2 are still open.
        for (int i = 0; i < key.length; i++) if (!known.contains(i + ":")) open.add(i);
        // Returns an empty string when every position is revealed, as it does for an unknown
        // formula.
        if (open.isEmpty()) return "";
        int pos = open.get(p.m_217043_().m_188503_(open.size()));
        hunches.m_128359_(id, known + pos + ":" + key[pos] + ",");
        state.m_128365_("hunches", hunches);
        State.get(p.f_8924_).changed(state);
        String[] ord = {"first","second","third","fourth","fifth"};
        return String.format(Locale.ROOT, HUNCH_TEXT, Book.title(id), ord[pos], GlyphKeys.ALPHABET.get(key[pos]));
    }

    @Override protected void m_5787_(Map<ResourceLocation, JsonElement> files,
            ResourceManager manager, ProfilerFiller filler) {
        // The reload entry point only forwards to apply.
        apply(files, manager, filler);
    }
}
