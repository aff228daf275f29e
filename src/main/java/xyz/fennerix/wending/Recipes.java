/*
 * Loads transmutation recipes from JSON data files on each resource reload and later checks them
 * against skills, matter weights and the configured loss. apply parses and shape-checks every file
 * in the auren_wending namespace into a sorted map and publishes it to the shared static field all
 * only once every file has passed. validate runs afterwards over that published map, because it
 * needs Kinds and Skills to answer. Any bad file throws and aborts the whole pass, naming the
 * file. Stack.create turns an id and count into a real item stack and is the common check for both
 * steps.
 */
package xyz.fennerix.wending;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.wending.core.Matter;

/** Strict JSON recipes loaded from {@code wending_recipes}. */
public final class Recipes extends SimpleJsonResourceReloadListener {
    /**
     * Replaced whole on each successful load, never edited in place, so a reader always sees
     * either the old complete set or the new one.
     */
    public static Map<String, Recipe> all = Map.of();

    public Recipes() { super(new Gson(), "wending_recipes"); }

    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        // The TreeMap keeps recipes ordered by their full resource id, and the map is collected
        // apart from all so a failing file leaves the previous recipes in place.
        Map<String, Recipe> next = new TreeMap<>();
        for (var entry : files.entrySet()) {
            // Files from other namespaces in the same folder are skipped without error.
            if (!entry.getKey().m_135827_().equals("auren_wending")) continue;
            try {
                JsonObject o = entry.getValue().getAsJsonObject();
                // Integer fields must be exact integers before Gson reads them.
                o.get("ticks").getAsBigDecimal().intValueExact();
                if (o.has("repair")) o.get("repair").getAsBigDecimal().intValueExact();
                for (String side : List.of("inputs", "outputs"))
                    for (JsonElement e : o.getAsJsonArray(side))
                        e.getAsJsonObject().get("count").getAsBigDecimal().intValueExact();
                Recipe r = new Gson().fromJson(o, Recipe.class);
                if (r == null || !List.of("Separate", "Combine", "Mend").contains(r.purpose) || r.inputs == null || r.inputs.isEmpty()
                        || r.inputs.size() > 35 || r.outputs == null || r.outputs.size() > 4 || !Double.isFinite(r.mana) || r.mana < 1 || r.mana > 10_000
                        || r.ticks < 20 || r.ticks > 1_200 || r.skill == null)
                    throw new IllegalArgumentException("invalid recipe shape");
                // Called only for its checks: each input must name a registered item with a count
                // from 1 to 64, and the built stacks are discarded.
                r.inputs.forEach(Recipes.Stack::create);
                for (Stack out : r.outputs) {
                    ItemStack made = out.create();
                    // Each output is rejected when its count goes beyond the limit of its own
                    // stack, as the message states.
                    if (made.m_41613_() > made.m_41741_()) throw new IllegalArgumentException("output exceeds stack limit");
                }
                next.put(entry.getKey().toString(), r);
            } catch (RuntimeException ex) { throw new IllegalArgumentException("[Wending] Invalid recipe " + entry.getKey() + ": " + ex.getMessage(), ex); }
        }
        // The immutable copy is published only after every file has been accepted.
        all = Map.copyOf(next);
    }

    /**
     * Checks loaded recipes against known skills, matter Kinds and the configured loss.
     * Mend recipes are exempt from the exchange test.
     */
    public static void validate(double loss) {
        // Uses the map published by apply, so it must run after a load. Each recipe is checked
        // separately, and the first failure stops the check with that recipe's id.
        for (var entry : all.entrySet()) try {
            Recipe r = entry.getValue();
            // An empty skill string means no skill is required and skips the lookup.
            if (!r.skill.isEmpty() && !Skills.known(r.skill)) throw new IllegalArgumentException("unknown recipe skill");
            long input = 0, output = 0; Matter.Kind kind = null;
            // The first input fixes the Kind that every later input and output must match.
            // addExact turns an overflowing total into an exception, which is then reported as an
            // invalid recipe.
            for (Stack s : r.inputs) { var e = Kinds.of(s.create()); if (e == null || (kind != null && kind != e.kind())) throw new IllegalArgumentException("inputs must share one Kind"); kind = e.kind(); input = Math.addExact(input, e.weight() * s.count); }
            for (Stack s : r.outputs) { var e = Kinds.of(s.create()); if (e == null || e.kind() != kind) throw new IllegalArgumentException("recipe crosses Kinds"); output = Math.addExact(output, e.weight() * s.count); }
            // A Mend recipe whose target is "healing" must consume Flesh, repair from 1 to 20 and
            // produce no outputs.
            if ("Mend".equals(r.purpose) && "healing".equals(r.target)) {
                if (kind != Matter.Kind.Flesh || r.repair < 1 || r.repair > 20 || !r.outputs.isEmpty()) throw new IllegalArgumentException("invalid Flesh healing recipe");
            } else if ("Mend".equals(r.purpose)) {
                var id = ResourceLocation.m_135820_(r.target); if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) throw new IllegalArgumentException("unknown Mend target");
                var tool = new ItemStack((ItemLike) ForgeRegistries.ITEMS.getValue(id)); var e = Kinds.of(tool);
                // The named item must pass m_41763_ and share the inputs' Kind. Repair may range
                // from 1 to 1000 here, against 20 for healing.
                if (!tool.m_41763_() || r.repair < 1 || r.repair > 1_000 || !r.outputs.isEmpty() || e == null || e.kind() != kind) throw new IllegalArgumentException("invalid Mend target");
            } else if (output < 1 || output > Matter.output(input, 1L, loss)) {
                throw new IllegalArgumentException("recipe fails equivalent exchange at configured loss");
            }
        } catch (RuntimeException ex) { throw new IllegalArgumentException("[Wending] Invalid recipe " + entry.getKey() + ": " + ex.getMessage(), ex); }
    }

    /**
     * The inherited reload hook forwards to apply, so the parsing above runs whenever data is
     * reloaded.
     */
    @Override protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        apply(files, manager, profiler);
    }

    public record Recipe(String purpose, List<Stack> inputs, List<Stack> outputs, double mana, int ticks,
                         String skill, String target, int repair) {}
    public record Stack(String item, int count) { ItemStack create() {
        ResourceLocation id = ResourceLocation.m_135820_(item);
        // Counts outside 1..64, ids that fail to parse and unregistered items all fail with the
        // item string in the message.
        if (count < 1 || count > 64 || id == null || !ForgeRegistries.ITEMS.containsKey(id))
            throw new IllegalArgumentException("invalid recipe stack " + item);
        return new ItemStack((ItemLike) ForgeRegistries.ITEMS.getValue(id), count);
    } }
}
