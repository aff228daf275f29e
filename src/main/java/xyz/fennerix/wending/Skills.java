/*
 * Loads skill-tree nodes from JSON resources, checks their fields and prerequisite graph, and
 * swaps the whole validated set into the static nodes map in one step. Players' progress lives in
 * the compound tag from Mana.state. completed grants xp and points, unlock spends points to learn
 * a node through effect, and respec refunds learned power nodes. visible and describe build what
 * the player is shown, and houseTechnique applies one node for free. Every method reads nodes as
 * it was after the last successful apply.
 */
package xyz.fennerix.wending;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import xyz.fennerix.wending.core.FormulaSpec;
import xyz.fennerix.wending.core.Matter;
import xyz.fennerix.wending.core.PowerSpec;

public final class Skills extends SimpleJsonResourceReloadListener {
    /**
     * Replaced only at the end of apply, so a rejected reload leaves the previous nodes in place.
     */
    private static Map<String, Node> nodes = Map.of();
    public static final int XP_PER_POINT = 100;

    public Skills() { super(new Gson(), "skills"); }

    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<String, Node> next = new TreeMap<>();
        try {
            for (var file : files.entrySet()) {
                if (!file.getKey().m_135827_().equals("auren_wending")) continue;
                JsonObject json = file.getValue().getAsJsonObject();
                // reject fractional or oversized numbers before Gson reads them as ints
                json.get("cost").getAsBigDecimal().intValueExact();
                json.get("amount").getAsBigDecimal().intValueExact();
                var node = new Gson().fromJson(file.getValue(), Node.class);
                // Ranges are inclusive: cost and amount must be 1..100, and the id must be 1 to 48
                // lowercase letters or underscores.
                if (node == null || !node.id.matches("[a-z_]{1,48}") || node.cost < 1 || node.cost > 100
                        || node.amount < 1 || node.amount > 100
                        || node.requires == null || !Set.of("kind","mana","regen","loss","brand","ritual",
                        "forbidden","capacity","speed","multi","power","discipline","margins","grammar").contains(node.effect)
                        || !Set.of("Stone","Ore","Wood","Flesh","Glass","Ringcraft","Mana","Brands",
                        "Old Rites","Forbidden","Flame","Water","Storm","Light","Sound","Margins","Grammar").contains(node.branch))
                    throw new IllegalArgumentException("invalid skill " + file.getKey());
                // hidden must be true exactly for the three hidden branches: a Forbidden node with
                // hidden false is rejected, and so is a Stone node with hidden true. Listing the
                // same prerequisite twice fails the size comparison.
                if ((node.effect.equals("kind") && !Set.of("Stone","Ore","Wood","Flesh","Glass").contains(node.branch))
                        || node.hidden != Set.of("Old Rites", "Forbidden", "Margins").contains(node.branch)
                        || new HashSet<>(node.requires).size() != node.requires.size())
                    throw new IllegalArgumentException("invalid branch requirements " + node.id);
                // Each grant is a category and a letter-only name, for example "verb:Push";
                // "verb:" with no name or "verb:push_2" is rejected.
                if (node.effect.equals("grammar")) {
                    if (node.grants == null || node.grants.isEmpty()) throw new IllegalArgumentException("grammar node grants nothing " + node.id);
                    for (String g : node.grants) if (!g.matches("(verb|shape|mod|kind):[A-Za-z]+")) throw new IllegalArgumentException("bad grant " + g);
                }
                // The TreeMap keeps ids sorted, so the cycle walk visits nodes in a fixed order.
                // Two files with the same id fail here rather than one overwriting the other.
                if (next.putIfAbsent(node.id, node) != null)
                    throw new IllegalArgumentException("duplicate skill " + node.id);
            }
            Set<String> done = new HashSet<>();
            // done is shared across roots, so each node is walked once however many nodes require
            // it; path starts empty for each root.
            for (String id : next.keySet()) visit(id, next, new HashSet<>(), done);
        } catch (RuntimeException e) {
            // Any RuntimeException, including ArithmeticException from intValueExact, is rethrown
            // with one prefix; the checks below sit outside the try, so their messages are not
            // prefixed twice.
            throw new IllegalArgumentException("[Wending] Invalid skill data: " + e.getMessage(), e);
        }
        // Because && binds tighter than ||, a power id missing from PowerSpec.ALL is always
        // rejected, while a kind mismatch is allowed only for siphon in the Forbidden branch.
        for (Node n : next.values()) if (n.effect.equals("power")
                && (!PowerSpec.ALL.containsKey(n.id) || !PowerSpec.ALL.get(n.id).kind().equals(n.branch)
                && !(n.id.equals("siphon") && n.branch.equals("Forbidden"))))
            throw new IllegalArgumentException("[Wending] Unknown power definition " + n.id);
        if (next.size() > 256) throw new IllegalArgumentException("[Wending] at most 256 skill nodes are supported");
        // Map.copyOf gives an immutable map with no ordering, which is why visible sorts by id
        // again.
        nodes = Map.copyOf(next);
    }

    // depth-first walk over prerequisites; detects cycles and missing nodes
    private static void visit(String id, Map<String, Node> all, Set<String> path, Set<String> done) {
        if (done.contains(id)) return;
        // path holds the chain being walked: if a requires b and b requires a, path becomes {a,
        // b}, and adding a again fails.
        if (!path.add(id)) throw new IllegalArgumentException("skill cycle at " + id);
        Node node = all.get(id);
        if (node == null) throw new IllegalArgumentException("unknown prerequisite " + id);
        for (String req : node.requires) visit(req, all, path, done);
        // The id leaves path before it enters done, so a node reached again by another branch
        // returns early instead of looking like a cycle.
        path.remove(id);
        done.add(id);
    }

    public static int capacity(ServerPlayer p) {
        // The stored value is clamped to 9..35: 40 gives 35 and an unset 0 gives 9.
        return Config.on("skills") ? Math.max(9, Math.min(35, Mana.state(p).m_128451_("capacity"))) : 9;
    }
    public static boolean known(String id) { return nodes.containsKey(id); }
    /**
     * Grants a node without cost or prerequisite checks, once per player. While siteSync is on it
     * waits silently for siteReady, and the houseTechniqueApplied flag turns later calls into
     * no-ops. Unknown, hidden, kind or blood-barred ids throw.
     */
    public static void houseTechnique(ServerPlayer p, CompoundTag t) {
        String id = t.m_128461_("houseTechnique");
        if (Config.on("siteSync") && !t.m_128471_("siteReady")) return;
        if (!Config.on("skills") || id.isEmpty() || t.m_128471_("houseTechniqueApplied")) return;
        Node node = nodes.get(id);
        if (node == null || node.hidden || node.effect.equals("kind")
                || node.bloodLocked && Config.on("blood") && xyz.fennerix.wending.Blood.blooded(p))
            throw new IllegalArgumentException("[Wending] invalid House technique " + id);
        effect(p, t, node);
        State.add(t, "skills", id); t.m_128379_("houseTechniqueApplied", true);
        State.get(p.f_8924_).changed(t);
    }
    /**
     * Adds amount to a capped stat, for example max 99980 plus amount 50 is capped at 100000.
     * capacity sets the value instead of adding to it. forbidden always adds 50 max, whatever
     * amount is. kind, power, discipline and margins change nothing here.
     */
    private static void effect(ServerPlayer p, CompoundTag t, Node n) {
        if (n.effect.equals("mana")) t.m_128347_("max", Math.min(100000, t.m_128459_("max") + n.amount));
        if (n.effect.equals("regen")) t.m_128405_("regen", Math.min(1000, t.m_128451_("regen") + n.amount));
        if (n.effect.equals("loss")) t.m_128405_("efficiency", Math.min(8, t.m_128451_("efficiency") + n.amount));
        if (n.effect.equals("brand")) t.m_128379_("brands", true);
        if (n.effect.equals("ritual")) t.m_128405_("ritual", Math.min(5, t.m_128451_("ritual") + n.amount));
        if (n.effect.equals("capacity")) t.m_128405_("capacity", Math.max(9, Math.min(35, n.amount)));
        if (n.effect.equals("speed")) t.m_128405_("speed", Math.min(75, t.m_128451_("speed") + n.amount));
        if (n.effect.equals("multi")) t.m_128379_("multi", true);
        if (n.effect.equals("grammar")) for (String g : n.grants) State.add(t, "grammar", g);
        if (n.effect.equals("forbidden")) {
            Forbidden.mark(p);
            t.m_128347_("max", Math.min(100000, t.m_128459_("max") + 50));
        }
    }

    public static boolean canWork(ServerPlayer p, Matter.Kind kind) {
        CompoundTag t = Mana.state(p);
        // Either the main Bent or the one extra Bent learned through a kind node allows the kind.
        return t.m_128461_("bent").equals(kind.name()) || t.m_128461_("extraBent").equals(kind.name());
    }
    public static void completed(ServerPlayer p, int size) {
        if (Config.on("skills")) {
            CompoundTag t = Mana.state(p);
            // Each completion adds 1..1000 xp, so a size of 0 still gives 1, and the total is
            // capped at nine trillion.
            long old = t.m_128454_("xp"), next = Math.min(9_000_000_000_000L, old + Math.max(1, Math.min(1000, size)));
            t.m_128356_("xp", next);
            // Points come from the 100-xp boundaries crossed: old 250 plus size 80 gives 330, and
            // points rise by 3 − 2 = 1.
            t.m_128405_("points", (int) Math.min(100000L, t.m_128451_("points") + next / XP_PER_POINT - old / XP_PER_POINT));
            State.get(p.f_8924_).changed(t);
        }
        // The hook is posted even when skills are switched off.
        Hooks.post(new Hooks.WendingCompleted(p, size));
    }
    public static List<Node> visible(ServerPlayer p) {
        CompoundTag t = Mana.state(p);
        return nodes.values().stream()
                .filter(n -> !n.effect.equals("power") || Config.on("powers"))
                .filter(n -> !n.hidden || n.branch.equals("Old Rites") && Config.on("oldRites") && t.m_128471_("oldRites")
                        || n.branch.equals("Forbidden") && Config.on("forbidden") && !xyz.fennerix.wending.State.strings(t, "marks").isEmpty()
                        || n.branch.equals("Margins") && xyz.fennerix.wending.Wake.seen(t))
                .sorted(Comparator.comparing(Node::id)).toList();
    }
    public static void unlock(ServerPlayer p, String id) {
        if (!Config.on("skills")) return;
        if (!Kinds.ready()) throw new IllegalArgumentException("Wending data is unavailable.");
        Node n = nodes.get(id); CompoundTag t = Mana.state(p);
        // visible is checked here as well, so unlock refuses a hidden node even when its id is
        // known.
        if (n == null || !visible(p).contains(n) || xyz.fennerix.wending.State.strings(t, "skills").contains(id)
                || !xyz.fennerix.wending.State.strings(t, "skills").containsAll(n.requires))
            throw new IllegalArgumentException("Skill requirements are not met.");
        if (n.highTier && Config.on("licensing") && !t.m_128471_("licence")
                && !Licensing.hiddenTeacherNear(p)) {
            throw new IllegalArgumentException("Study with a hidden teacher or obtain a Collegium licence.");
        }
        if (n.effect.equals("margins")) throw new IllegalArgumentException("The Silence is crossed, not bought.");
        if (n.bloodLocked && Config.on("blood") && xyz.fennerix.wending.Blood.blooded(p))
            throw new IllegalArgumentException("This node is closed to the blooded.");
        int cost = n.cost;
        // The two halvings stack and never go below 1: a cost of 10 in the player's bent and an
        // inherited bent becomes 5, then 2.
        if (n.branch.equals(t.m_128461_("bent"))) cost = Math.max(1, cost / 2);
        if (xyz.fennerix.wending.State.strings(t, "inheritedBents").contains(n.branch)) cost = Math.max(1, cost / 2);
        if (t.m_128451_("points") < cost) throw new IllegalArgumentException("Not enough skill points.");
        // Only one extra Bent is allowed; the checks throw before effect runs or any points are
        // taken.
        if (n.effect.equals("kind")) {
            if (n.branch.equals(t.m_128461_("bent"))) throw new IllegalArgumentException("This is already your Bent.");
            if (!t.m_128461_("extraBent").isEmpty()) throw new IllegalArgumentException("Only one additional Bent can be learned.");
            t.m_128359_("extraBent", n.branch);
        }
        effect(p, t, n); State.add(t, "skills", id);
        t.m_128405_("points", t.m_128451_("points") - cost);
        // Learning a power also teaches its formula's grammar tokens, and writes a hunch note only
        // if the formula is not already known and the hunch text is not empty.
        if (n.effect.equals("power") && Config.on("grammar")) {
            FormulaSpec f = Formulas.get(id);
            if (f != null) {
                for (String token : Formulas.tokens(f)) State.add(t, "grammar", token);
                if (!Formulas.known(t).contains(id)) {
                    String text = Formulas.hunch(p, t, id);
                    if (!text.isEmpty()) Book.note(p, t, "hunch", "", "HUNCH", text, false);
                }
            }
        }
        State.get(p.f_8924_).changed(t); Hooks.post(new Hooks.SkillUnlocked(p, id));
        Mana.snapshot(p, "tree");
    }
    public static void respec(ServerPlayer p) {
        if (!Config.on("skills") || !Config.on("grammar")) throw new IllegalArgumentException("Nothing to undo.");
        CompoundTag t = Mana.state(p);
        if (!t.m_128471_("respecOffer")) throw new IllegalArgumentException("Your one free respec is spent.");
        Set<String> skills = xyz.fennerix.wending.State.strings(t, "skills"); int refund = 0;
        // Iterates a copy so ids can be removed from skills inside the loop. Only power nodes are
        // refunded, never the house technique, and each refunded id is added to "formulas".
        for (String id : List.copyOf(skills)) {
            Node n = nodes.get(id);
            if (n == null || !n.effect.equals("power") || id.equals(t.m_128461_("houseTechnique"))) continue;
            // Recomputes the cost with the same halving as unlock, so the refund matches what was
            // paid as long as bent and inheritedBents have not changed since.
            int cost = n.branch.equals(t.m_128461_("bent")) ? Math.max(1, n.cost / 2) : n.cost;
            if (xyz.fennerix.wending.State.strings(t, "inheritedBents").contains(n.branch)) cost = Math.max(1, cost / 2);
            refund += cost; skills.remove(id); xyz.fennerix.wending.State.add(t, "formulas", id);
        }
        xyz.fennerix.wending.State.set(t, "skills", skills);
        t.m_128405_("points", Math.min(100000, t.m_128451_("points") + refund));
        // Removing the flag makes the free respec one-time: the next call throws at the
        // respecOffer check.
        t.m_128473_("respecOffer");
        State.get(p.f_8924_).changed(t);
        p.m_5661_(Component.m_237110_("auren_wending.respec.done", refund), false);
        Mana.snapshot(p, "tree");
    }
    public static ListTag describe(ServerPlayer p) {
        ListTag list = new ListTag();
        for (Node n : visible(p)) {
            CompoundTag t = new CompoundTag(); t.m_128359_("id", n.id); t.m_128359_("branch", n.branch);
            t.m_128405_("cost", n.branch.equals(Mana.state(p).m_128461_("bent")) ? Math.max(1, n.cost / 2) : n.cost);
            var power = PowerSpec.ALL.get(n.id);
            t.m_128359_("effect", power == null
                    ? (n.effect.equals("discipline") ? "Opens " + n.branch + " alchemy"
                    : n.effect.equals("margins") ? "Wake-touched: circleless active powers" : n.effect + " +" + n.amount)
                    : power.description() + " [" + power.mana() + " mana; " + power.cooldown() + "s cooldown]");
            t.m_128359_("requires", String.join(", ", n.requires));
            // This cost adds the inherited-bent halving and replaces the bent-only figure written
            // above, so the cost shown matches what unlock charges.
            var tag = Mana.state(p); int cost = n.branch.equals(tag.m_128461_("bent")) ? Math.max(1, n.cost / 2) : n.cost;
            if (State.strings(tag, "inheritedBents").contains(n.branch)) cost = Math.max(1, cost / 2); t.m_128405_("cost", cost);
            // A kind node shows as unavailable once an extra Bent is taken or when it is already
            // the player's own Bent.
            boolean extra = n.effect.equals("kind") && (!tag.m_128461_("extraBent").isEmpty() || n.branch.equals(tag.m_128461_("bent")));
            // Repeats the licence, points, prerequisite and blood checks from unlock so the flag
            // predicts whether unlock would succeed. Visibility is already given by the loop.
            t.m_128379_("available", (!n.highTier || !Config.on("licensing") || tag.m_128471_("licence")
                            || Licensing.hiddenTeacherNear(p))
                    && !extra && tag.m_128451_("points") >= cost
                    && State.strings(tag, "skills").containsAll(n.requires)
                    && !State.strings(tag, "skills").contains(n.id) && !n.effect.equals("margins")
                    && (!n.bloodLocked || !Config.on("blood") || !xyz.fennerix.wending.Blood.blooded(p)));
            list.add(t);
        }
        return list;
    }
    @Override protected void m_5787_(Map<ResourceLocation, JsonElement> o, ResourceManager manager, ProfilerFiller filler) {
        // Delegates to apply with the same arguments.
        apply(o, manager, filler);
    }
    /**
     * Gson fills these components from the JSON keys of the same names; grants is only checked for
     * grammar nodes.
     */
    public record Node(String id, String branch, int cost, List<String> requires, String effect,
                       int amount, boolean hidden, boolean bloodLocked, boolean highTier, List<String> grants) {}
}
