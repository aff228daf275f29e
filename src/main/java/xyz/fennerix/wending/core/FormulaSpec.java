/*
 * One formula, read from a JSON file in the "formulas" data folder; the file's path is its id.
 * A formula is written as a verb, a Kind, a shape and up to two modifiers (its combination, which
 * an experiment must match), and carries its costs (mana, cooldown in seconds, Flame fuel and
 * Water units, matter weight in hundredths of a measure), its key (alphabet and length), its reach
 * (range in blocks, how many targets share its full force), its flags and the list of effect
 * primitives that Casting applies. HEAVIER strengthens a formula by half again; each modifier
 * raises its mana by a quarter. parse refuses any unknown word, primitive or target.
 *
 * <pre>
 * {"verb": "mend", "kind": "Flesh", "shape": "self", "modifiers": [], "tier": 1,
 *  "mana": 20, "cooldown": 12, "range": 0, "targets": 1, "keyLength": 3,
 *  "effects": [{"type": "heal", "target": "self", "amount": 6}],
 *  "presentation": {"particle": "minecraft:heart", "sound": "auren_wending:cast_flesh", "animation": "still"}}
 * </pre>
 */
package xyz.fennerix.wending.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public record FormulaSpec(String id, Grammar.Verb verb, String kind, Grammar.Shape shape,
        Set<Grammar.Modifier> modifiers, int mana, int cooldown, int tier, int fuel, int water,
        int matterWeight, String matterKind, int alphabet, int keyLength, int range, int targets,
        String description, boolean strange, boolean margins, boolean licensed, boolean forbidden,
        boolean fragmentOnly, double basePower, List<Effect> effects, Presentation presentation) {

    /** The effect primitives Casting knows. */
    public static final Set<String> PRIMITIVES = Set.of("damage", "push", "pull", "launch", "root",
            "heal", "shield", "blink", "ignite", "effect", "cleanse", "transmute", "reveal", "assay",
            "place_temporary_block", "light", "extinguish", "freeze", "bank");

    /** Who an effect lands on. */
    public static final Set<String> TARGETS = Set.of("self", "allies", "undead", "foes");

    /** The Kinds a formula may name: the five of matter, the five energies and the Margins. */
    public static final Set<String> KINDS = Set.of("Stone", "Ore", "Wood", "Flesh", "Glass", "Flame",
            "Water", "Storm", "Light", "Sound", "Margins");

    /** One primitive: its type, whom it touches, and the numbers and ids it reads. */
    public record Effect(String type, String target, double amount, double seconds, double radius,
            String effect, String block) {
    }

    /** What onlookers see and hear, and the caster's gesture. */
    public record Presentation(String particle, String sound, String animation) {
    }

    public static FormulaSpec parse(String id, JsonObject j) {
        try {
            Grammar.Verb verb = Grammar.verb(string(j, "verb", ""));
            String kind = string(j, "kind", "");
            if (!KINDS.contains(kind)) throw new IllegalArgumentException("unknown kind " + kind);
            Grammar.Shape shape = Grammar.shape(string(j, "shape", ""));
            Set<Grammar.Modifier> mods = EnumSet.noneOf(Grammar.Modifier.class);
            if (j.has("modifiers")) {
                for (JsonElement m : j.getAsJsonArray("modifiers")) mods.add(Grammar.modifier(m.getAsString()));
            }
            if (mods.size() > 2) throw new IllegalArgumentException("at most two modifiers");
            int alphabet = integer(j, "alphabet", GlyphKeys.ALPHABET.size());
            int keyLength = integer(j, "keyLength", 3);
            if (alphabet < 2 || alphabet > GlyphKeys.ALPHABET.size()) throw new IllegalArgumentException("alphabet out of range");
            if (keyLength < 3 || keyLength > 5) throw new IllegalArgumentException("keyLength must be 3 to 5");
            List<Effect> effects = new ArrayList<>();
            JsonArray list = j.has("effects") ? j.getAsJsonArray("effects") : new JsonArray();
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                Effect effect = new Effect(string(o, "type", ""), string(o, "target", "foes"),
                        number(o, "amount", 0), number(o, "seconds", 0), number(o, "radius", 0),
                        string(o, "effect", ""), string(o, "block", ""));
                if (!PRIMITIVES.contains(effect.type())) throw new IllegalArgumentException("unknown primitive " + effect.type());
                if (!TARGETS.contains(effect.target())) throw new IllegalArgumentException("unknown target " + effect.target());
                effects.add(effect);
            }
            JsonObject show = j.has("presentation") ? j.getAsJsonObject("presentation") : new JsonObject();
            return new FormulaSpec(id, verb, kind, shape, Set.copyOf(mods), integer(j, "mana", 0),
                    integer(j, "cooldown", 0), integer(j, "tier", 1), integer(j, "fuel", 0),
                    integer(j, "water", 0), integer(j, "matter", 0),
                    string(j, "matterKind", kind), alphabet, keyLength, integer(j, "range", 0),
                    Math.max(1, integer(j, "targets", 1)), string(j, "description", ""),
                    bool(j, "strange"), bool(j, "margins"), bool(j, "licensed"), bool(j, "forbidden"),
                    bool(j, "fragmentOnly"), number(j, "power", 1.0), List.copyOf(effects),
                    new Presentation(string(show, "particle", "minecraft:enchant"),
                            string(show, "sound", "minecraft:block.amethyst_block.chime"),
                            string(show, "animation", "sweep")));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("[Wending] Invalid formula " + id + ": " + e.getMessage(), e);
        }
    }

    /** The combination an experiment must write to find this formula. */
    public String combination() {
        return Grammar.combination(verb.id(), kind, shape.id(),
                modifiers.stream().map(Grammar.Modifier::id).toList());
    }

    /** Mana with a quarter more for each modifier. */
    public double effectiveMana() { return mana * (1.0 + 0.25 * modifiers.size()); }

    /** The scale of its effects: half again with HEAVIER. */
    public double power() { return basePower * (modifiers.contains(Grammar.Modifier.HEAVIER) ? 1.5 : 1.0); }

    private static String string(JsonObject j, String key, String fallback) {
        return j.has(key) ? j.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject j, String key, int fallback) {
        return j.has(key) ? j.get(key).getAsInt() : fallback;
    }

    private static double number(JsonObject j, String key, double fallback) {
        return j.has(key) ? j.get(key).getAsDouble() : fallback;
    }

    private static boolean bool(JsonObject j, String key) {
        return j.has(key) && j.get(key).getAsBoolean();
    }
}
