/*
 * Checks a Ring request and turns it into a Plan for RingEntity.begin, throwing
 * IllegalArgumentException on every refusal. A request that starts with recipe: must match the
 * inputs of a Recipes entry exactly. Any other string names an item that a Reshape Ring produces
 * from same-Kind matter by weight. Both paths pass through ritual, which applies the speed skill
 * and the old-rites scaling.
 */
package xyz.fennerix.wending;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.wending.core.Matter;

public final class RingPlanner {
    public record Plan(List<ItemStack> outputs, double toll, int ticks, boolean cross, boolean forbidden, int size, int healing) {
        /**
         * Joins the output tags, toll, ticks, both flags and healing; size is left out.
         */
        public String fingerprint() { return outputs.stream().map(x -> x.m_41739_(new CompoundTag()).toString()).toList() + ":" + toll + ":" + ticks + ":" + cross + ":" + forbidden + ":" + healing; }
    }

    private static Plan ritual(ServerPlayer p, Plan base) {
        CompoundTag state = Mana.state(p); boolean old = Config.on("oldRites") && state.m_128451_("ritual") > 0;
        // speed is a percentage taken off the base ticks: 200 ticks at speed 25 become 150, and
        // the result is never under 20.
        int speed = Config.on("skills") ? state.m_128451_("speed") : 0, baseTicks = Math.max(20, base.ticks * (100 - speed) / 100);
        // Old rites cost 1.25 times the mana and take twice as long, capped at 2400, so 150 ticks
        // become 300.
        return new Plan(base.outputs, base.toll * (old ? 1.25 : 1), Math.min(2400, baseTicks * (old ? 2 : 1)), base.cross, base.forbidden, base.size, base.healing);
    }

    public static Plan plan(ServerPlayer p, RingEntity ring, String recipe) {
        if (!Kinds.ready()) throw new IllegalArgumentException("Wending data has not loaded successfully.");
        if (!Config.on("rings") || !Config.on("mana") || ring.active()) throw new IllegalArgumentException("The Ring cannot work now.");
        if (!p.m_142265_(p.m_284548_(), ring.m_58899_()) || ring.m_58904_() != p.m_9236_() || p.m_20275_(ring.m_58899_().m_123341_() + .5, ring.m_58899_().m_123342_() + .5, ring.m_58899_().m_123343_() + .5) > 64) throw new IllegalArgumentException("The Ring is out of reach.");
        // Outputs from the last working must be collected first.
        for (int i = 36; i < 40; i++) if (!ring.inventory.m_8020_(i).m_41619_()) throw new IllegalArgumentException("Collect all previous outputs first.");
        if (ring.publicRing) Licensing.publicWork(p, ring.m_58899_());
        if (Config.on("siteSync") && !Mana.state(p).m_128471_("siteReady")) throw new IllegalArgumentException("Waiting for the character record from the site.");
        // Slots from the player's capacity up to 34 must be empty, so capacity 12 requires slots
        // 12–34 to be empty.
        for (int i = Skills.capacity(p); i < 35; i++) if (!ring.inventory.m_8020_(i).m_41619_()) throw new IllegalArgumentException("Learn Wide Ring before using these matter slots.");
        // Each efficiency point lowers loss by 0.01, with a floor of 0.01: LOSS 0.2 with
        // efficiency 5 gives 0.15.
        double loss = Math.max(.01, Config.LOSS.get() - Mana.state(p).m_128451_("efficiency") * .01);
        if (recipe.startsWith("recipe:")) {
            Recipes.Recipe r = Recipes.all.get(recipe.substring(7));
            if (r == null || !r.purpose().equals(ring.purpose)) throw new IllegalArgumentException("No matching recipe for this Ring.");
            if (!r.skill().isEmpty() && !State.strings(Mana.state(p), "skills").contains(r.skill())) throw new IllegalArgumentException("Learn the required skill first.");
            boolean heal = r.purpose().equals("Mend") && "healing".equals(r.target());
            Map<String, Integer> expected = new HashMap<>();
            // Repeated input items are summed, so two entries of 3 expect 6.
            for (var in : r.inputs()) expected.merge(in.item(), in.count(), Integer::sum);
            Map<String, Integer> actual = new HashMap<>(); long inWeight = 0; int size = 0;
            // Tool mending skips slot 0, which holds the tool; healing Mend and the other purposes
            // scan from slot 0.
            for (int i = r.purpose().equals("Mend") && !heal ? 1 : 0; i < 36; i++) {
                ItemStack s = ring.inventory.m_8020_(i); if (s.m_41619_()) continue;
                Matter.Entry e = Kinds.of(s);
                // Flesh is accepted only for healing.
                if (e == null || !Skills.canWork(p, e.kind()) || e.kind() == Matter.Kind.Flesh && !heal) throw new IllegalArgumentException("Invalid recipe matter.");
                actual.merge(ForgeRegistries.ITEMS.getKey(s.m_41720_()).toString(), s.m_41613_(), Integer::sum); inWeight += e.weight() * s.m_41613_(); size += s.m_41613_();
            }
            // The match must be exact, so an extra item, a missing item or a different count is
            // refused.
            if (!actual.equals(expected)) throw new IllegalArgumentException("Place the exact recipe inputs in the Ring.");
            if (r.outputs().size() > 1 && (!Config.on("skills") || !Mana.state(p).m_128471_("multi"))) throw new IllegalArgumentException("Learn Many Forms for multiple outputs.");
            List<ItemStack> outs = new ArrayList<>();
            if (heal) { if (p.m_21223_() >= p.m_21233_()) throw new IllegalArgumentException("You have no wounds to Mend."); }
            else if (r.purpose().equals("Mend")) {
                ItemStack tool = ring.inventory.m_8020_(0); Matter.Entry e = Kinds.forMend(tool);
                if (!tool.m_41768_() || e == null || !Skills.canWork(p, e.kind()) || !ForgeRegistries.ITEMS.getKey(tool.m_41720_()).toString().equals(r.target())) throw new IllegalArgumentException("Place the damaged tool in the first slot.");
                // Damage drops by the recipe's repair value and never goes below 0.
                ItemStack out = tool.m_41777_(); out.m_41721_(Math.max(0, tool.m_41773_() - r.repair())); outs.add(out);
            } else {
                long outWeight = 0;
                for (var output : r.outputs()) { ItemStack s = output.create(); Matter.Entry e = Kinds.of(s); if (e == null) throw new IllegalArgumentException("Recipe registry changed."); outWeight += e.weight() * s.m_41613_(); outs.add(s); }
                // Output weight must not exceed Matter.output(inWeight, 1, loss).
                if (outWeight > Matter.output(inWeight, 1, loss)) throw new IllegalArgumentException("Configured loss exceeds the recipe's budget.");
            }
            return ritual(p, new Plan(List.copyOf(outs), Mana.toll(p, r.mana()), r.ticks(), false, false, size, heal ? r.repair() : 0));
        }
        if (!ring.purpose.equals("Reshape")) throw new IllegalArgumentException("Choose an explicit recipe for this Ring purpose.");
        ResourceLocation id = ResourceLocation.m_135820_(recipe);
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) throw new IllegalArgumentException("Unknown output.");
        ItemStack out = new ItemStack(ForgeRegistries.ITEMS.getValue(id)); Matter.Entry target = Kinds.of(out);
        if (target == null || !Kinds.allowed(p, out.m_41720_()) || !Skills.canWork(p, target.kind())) throw new IllegalArgumentException("This output's Kind is not learned.");
        long weight = 0; int size = 0; boolean cross = false; Matter.Kind source = null;
        for (int i = 0; i < 36; i++) {
            // A Wyrdstone in slot 35 is not counted as matter.
            ItemStack s = ring.inventory.m_8020_(i); if (s.m_41619_() || i == 35 && s.m_150930_(Content.WYRDSTONE.get())) continue;
            // All inputs must share one Kind, and a Kind that differs from the target's makes the
            // working cross.
            Matter.Entry e = Kinds.of(s); if (e == null || source != null && source != e.kind()) throw new IllegalArgumentException("Inputs must share one Kind."); source = e.kind(); cross |= e.kind() != target.kind();
            // Overflow throws ArithmeticException instead of wrapping, not
            // IllegalArgumentException.
            weight = Math.addExact(weight, Math.multiplyExact(e.weight(), s.m_41613_())); size += s.m_41613_();
        }
        if (weight < 1) throw new IllegalArgumentException("Place matter in the Ring.");
        boolean forbidden = target.kind() == Matter.Kind.Flesh || source == Matter.Kind.Flesh;
        // Forbidden turns produce no outputs. The toll base is sqrt(weight/100), at least 1, and
        // ticks are 40+weight/100 capped at 400, so weight 2500 gives a toll base of 5 and 65
        // ticks.
        if (forbidden) { if (!Config.on("forbidden")) throw new IllegalArgumentException("This is the Forbidden Turn, currently disabled."); return ritual(p, new Plan(List.of(), Mana.toll(p, Math.max(1, Math.sqrt(weight / 100.0))), (int) Math.min(400, 40 + weight / 100), false, true, size, 0)); }
        long outputWeight = cross ? Math.multiplyExact(target.weight(), Config.RATIO.get()) : target.weight();
        // Cross conversion scales the input weight by 10 and the target weight by RATIO.
        long count = Matter.output(cross ? Math.multiplyExact(weight, 10) : weight, outputWeight, loss);
        if (count < 1 || count > out.m_41741_()) throw new IllegalArgumentException("Output must fit one stack; adjust the inputs.");
        // Requires the same 100 charge per item that begin later drains.
        if (cross && (!Config.on("wyrdstones") || Wyrdstones.charge(p, ring.stone()) < count * 100)) throw new IllegalArgumentException("A registered Wyrdstone needs more charge.");
        // Weight 10000 gives a toll base of 10 and 140 ticks.
        return ritual(p, new Plan(List.of(out.m_255036_((int) count)), Mana.toll(p, Math.max(1, Math.sqrt(weight / 100.0))), (int) Math.min(400, 40 + weight / 100), cross, false, size, 0));
    }
}
