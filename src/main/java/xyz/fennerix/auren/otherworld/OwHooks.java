/*
 * Collects extension points that other code may fill: a name-keyed map of rite effects, an ordered
 * list of answerers consulted at a place, a replaceable memory function, chronicle listeners and
 * god-notice predicates. The static collections are concurrent, so registrations may come from any
 * thread while calls iterate them. Iteration over the copy-on-write lists sees a snapshot, so
 * adding a hook during a dispatch does not disturb it. The call-side helpers treat an empty hook
 * as a normal outcome and return false or do nothing.
 */
package xyz.fennerix.auren.otherworld;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hooks that optional add-ons fill in; this side only calls them.
 *
 * <p>Every lookup tolerates being empty - absence is not an error, it is the configuration.
 */
public final class OwHooks {
    private OwHooks() {}

    /** An effect a rite hands off to by name. True when it ran. */
    public interface RiteEffect {
        boolean apply(ServerPlayer caller, BlockPos centre, CompoundTag params,
                      double grade, List<ServerPlayer> company);
    }

    /**
     * Keyed by effect name; a later put with the same name replaces the earlier effect.
     */
    public static final Map<String, RiteEffect> RITE_EFFECTS = new ConcurrentHashMap<>();

    /** False when nothing loaded answers to the name; the audit line says so, because a rite that
     *  does nothing and says nothing reads as broken. */
    public static boolean riteEffect(String name, ServerPlayer caller, BlockPos centre,
                                     CompoundTag params, double grade, List<ServerPlayer> company) {
        RiteEffect e = RITE_EFFECTS.get(name);
        // A missing effect is written to the audit log through the caller's server and reported as
        // false, never thrown.
        if (e == null) {
            AurenAudit.line(caller.f_8924_, "rite effect " + name + " has no owner loaded;"
                    + " nothing happened");
            return false;
        }
        // The effect's own return value passes through, so a registered effect that declines also
        // yields false.
        return e.apply(caller, centre, params, grade, company);
    }

    /**
     * Something else that may answer at a place. The first one that says yes is the answer; false
     * when none does.
     */
    public interface Answer {
        boolean answer(ServerLevel level, BlockPos at, ServerPlayer caller,
                       String place, double tide);
    }

    public static final List<Answer> SOMETHING_ELSE = new CopyOnWriteArrayList<>();

    public static boolean somethingElse(ServerLevel level, BlockPos at, ServerPlayer caller,
                                        String place, double tide) {
        // Registration order decides priority, and answerers after the first yes are not asked.
        for (Answer a : SOMETHING_ELSE)
            if (a.answer(level, at, caller, place, tide)) return true;
        return false;
    }

    /** A player's memory text; empty while nothing is installed. */
    public static volatile Function<ServerPlayer, String> MEMORY = p -> "";

    /** Listeners for chronicle entries. */
    public static final List<Chronicle> CHRONICLE = new CopyOnWriteArrayList<>();

    public interface Chronicle {
        void add(MinecraftServer server, String kind, String character, String text);
    }

    /** Whether a god has noticed this person. */
    public static final List<Predicate<ServerPlayer>> NOTICED_BY_GOD = new CopyOnWriteArrayList<>();

    /** Writes a chronicle entry to the audit log and hands it to every listener. */
    public static void chronicle(MinecraftServer server, String kind,
                                 String character, String text) {
        // The audit line is written before any listener runs, so it is recorded even if a listener
        // throws.
        AurenAudit.line(server, "chronicle " + kind + " " + character + " " + text);
        for (Chronicle c : CHRONICLE) c.add(server, kind, character, text);
    }
}
