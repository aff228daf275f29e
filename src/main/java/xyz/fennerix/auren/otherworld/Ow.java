/*
 * Decides whether an Otherworld switch is on by combining its raw value, the calm_world master
 * and, recursively, every prerequisite listed in OtherworldConfig. TEST_SWITCHES can force a raw
 * value on without touching the config. validate checks the prerequisite graph for unknown names
 * and cycles, which on itself never guards against.
 */
package xyz.fennerix.auren.otherworld;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

/** The Otherworld's one way to ask a switch. */
public final class Ow {

    /** Switches forced on for tests, without touching the config file. */
    public static final Set<String> TEST_SWITCHES = new HashSet<>();

    private Ow() {}

    /**
     * On only if its own value and every prerequisite, in turn, are on. wyrd.surges needs
     * wyrd.surges, wyrd.tides and lines.sync all set and calm_world off. With no cycle check here,
     * a cycle would recurse until the stack overflows; validate reports one instead.
     */
    public static boolean on(String name) {
        if (name.startsWith("wyrd.") && raw("calm_world")) return false;
        if (!raw(name)) return false;
        for (String need : OtherworldConfig.PREREQUISITES.getOrDefault(name, List.of())) {
            if (!on(need)) return false;
        }
        return true;
    }

    /** The switch's own value, prerequisites ignored. */
    private static boolean raw(String name) {
        if (TEST_SWITCHES.contains(name)) return true;
        ForgeConfigSpec.BooleanValue v = OtherworldConfig.SWITCHES.get(name);
        if (v == null) throw new IllegalArgumentException("[Auren] Unknown Otherworld switch " + name);
        // Before the spec is loaded, every switch not forced by TEST_SWITCHES reads as off.
        return OtherworldConfig.SPEC.isLoaded() && v.get();
    }

    /** Fails loud on an unknown prerequisite or a dependency cycle. */
    public static void validate() {
        for (Map.Entry<String, List<String>> e : OtherworldConfig.PREREQUISITES.entrySet()) {
            for (String need : e.getValue()) {
                if (!OtherworldConfig.SWITCHES.containsKey(need)) {
                    throw new IllegalStateException("[Auren] Otherworld switch " + e.getKey()
                            + " needs unknown " + need);
                }
            }
        }
        Set<String> done = new HashSet<>();
        for (String s : OtherworldConfig.PREREQUISITES.keySet()) visit(s, new LinkedHashSet<>(), done);
    }

    private static void visit(String name, LinkedHashSet<String> path, Set<String> done) {
        if (done.contains(name)) return;
        // path holds the current chain; meeting a name already on it is a cycle, reported in chain
        // order.
        if (!path.add(name)) {
            throw new IllegalStateException("[Auren] Otherworld switch cycle: "
                    + String.join(" -> ", path) + " -> " + name);
        }
        for (String need : OtherworldConfig.PREREQUISITES.getOrDefault(name, List.of())) {
            visit(need, path, done);
        }
        // Taken off the path and marked done once its needs pass, so a shared need such as
        // lines.sync is walked only once.
        path.remove(name);
        done.add(name);
    }
}
