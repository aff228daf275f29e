/*
 * Reaches the companion mods only through reflection, so Auren Blot needs none of them to build or
 * to run. Each wrapper looks up its static method with method, which checks that the mod is loaded
 * and caches the result, then invokes it with call. A missing mod, a missing method or a thrown
 * exception gives null, which each wrapper turns into a neutral value such as false, 0 or an empty
 * string. The season lookup uses its own uncached reflection.
 */
package xyz.fennerix.blot;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

/** Optional companions, called by name so Auren Blot runs alone. */
final class Other {

    private Other() {}

    /**
     * Cache keyed by class and method name and shared by every wrapper here. A null is stored too,
     * so a missing mod or method is looked up, and warned about, only once.
     */
    private static final Map<String, Method> found = new HashMap<>();
    private static final String GALDOR = "xyz.fennerix.galdor.GaldorApi";
    private static final String EARD = "xyz.fennerix.eard.EardApi";
    private static final String STORMS = "xyz.fennerix.storms.StormsApi";

    @Nullable
    private static Method method(String mod, String cls, String name, Class<?>... args) {
        String key = cls + "#" + name;
        if (found.containsKey(key)) return found.get(key);
        Method m = null;
        // When the mod is not loaded the class is never touched, and null is cached without a
        // warning.
        if (ModList.get().isLoaded(mod)) {
            try {
                // getMethod finds only public methods, and the argument classes must match
                // exactly, so int.class and Integer.class count as different.
                m = Class.forName(cls).getMethod(name, args);
            } catch (ReflectiveOperationException e) {
                AurenBlot.LOG.warn("Auren Blot: {} has no {}.{}", mod, cls, name);
            }
        }
        found.put(key, m);
        return m;
    }

    private static Object call(Method m, Object... args) {
        // A null method, from a missing mod, is a quiet no-op that returns null.
        if (m == null) return null;
        try {
            // A null receiver means only static methods can be called.
            return m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            // An exception thrown by the target arrives wrapped, and its cause is logged when
            // present. This warning repeats on every failing call, unlike lookup failures.
            AurenBlot.LOG.warn("Auren Blot: {} failed: {}", m.getName(),
                    e.getCause() == null ? e.toString() : e.getCause().toString());
            return null;
        }
    }

    // Galdor

    static boolean awaken(ServerPlayer p, String lineage) {
        // Boolean.TRUE.equals maps null, from a missing mod or a failed call, to false.
        return Boolean.TRUE.equals(call(method("auren_galdor", GALDOR, "awaken", ServerPlayer.class, String.class), p, lineage));
    }
    static boolean deepen(ServerPlayer p) {
        return Boolean.TRUE.equals(call(method("auren_galdor", GALDOR, "deepen", ServerPlayer.class), p));
    }
    static boolean favoured(ServerPlayer p) {
        return Boolean.TRUE.equals(call(method("auren_galdor", GALDOR, "favoured", ServerPlayer.class), p));
    }
    static String lineage(ServerPlayer p) {
        Object o = call(method("auren_galdor", GALDOR, "lineage", ServerPlayer.class), p);
        // A result that is not a String would throw ClassCastException here.
        return o == null ? "" : (String) o;
    }
    static int stage(ServerPlayer p) {
        Object o = call(method("auren_galdor", GALDOR, "stage", ServerPlayer.class), p);
        // The cast unboxes an Integer result, and null becomes stage 0.
        return o == null ? 0 : (int) o;
    }
    static void resonate(ServerPlayer p, String god, int by) {
        call(method("auren_galdor", GALDOR, "resonate", ServerPlayer.class, String.class, int.class), p, god, by);
    }
    static void riteDone(ServerPlayer p, String rite) {
        call(method("auren_galdor", GALDOR, "riteDone", ServerPlayer.class, String.class), p, rite);
    }

    // Eard

    @Nullable
    static String placeKind(ServerLevel level, double x, double z) {
        return (String) call(method("auren_eard", EARD, "placeKind", ServerLevel.class, double.class, double.class), level, x, z);
    }
    /**
     * Reports true once the method exists, even if the call itself then fails and is only logged.
     */
    static boolean consecrate(ServerLevel level, double x, double z, int radius, String name) {
        Method m = method("auren_eard", EARD, "consecrate", ServerLevel.class, double.class, double.class, int.class, String.class);
        if (m == null) return false;
        call(m, level, x, z, radius, name);
        return true;
    }
    static boolean ancestorShrine(ServerPlayer p, BlockPos grave) {
        return Boolean.TRUE.equals(call(method("auren_eard", EARD, "isAncestorShrine", ServerPlayer.class, BlockPos.class), p, grave));
    }
    static void sealMove(ServerPlayer p, String seal, int delta, String why) {
        // The target takes the server rather than the player, so p's server is passed.
        call(method("auren_eard", EARD, "sealMove", MinecraftServer.class, String.class, int.class, String.class),
                p.f_8924_, seal, delta, why);
    }

    // Storms

    static int stormStage(ServerPlayer p) {
        Object o = call(method("auren_storms", STORMS, "worstStageNear", ServerLevel.class, double.class, double.class, double.class),
                p.m_284548_(), p.m_20185_(), p.m_20189_(), 96.0);
        // Without a storms result the level's own flag decides: stage 2 when it is set, else 0.
        // The search reach passed is 96.0.
        if (o == null) return p.m_284548_().m_46470_() ? 2 : 0;
        return (int) o;
    }
    static boolean aim(ServerPlayer p, String kind) {
        Object o = call(method("auren_storms", STORMS, "aim", ServerLevel.class, double.class, double.class, String.class),
                p.m_284548_(), p.m_20185_(), p.m_20189_(), kind);
        // Success is a long result of zero or more. Null or a negative value gives false.
        return o != null && (long) o >= 0;
    }

    // Barrow wights

    static boolean wight(ServerLevel level, BlockPos at) {
        return Boolean.TRUE.equals(call(method("auren", "xyz.fennerix.auren.folc.Barrows", "wake",
                ServerLevel.class, BlockPos.class), level, at));
    }

    /** The current season id ("spring", …) when Serene Seasons runs, else "". */
    static String season(ServerLevel level) {
        // Looked up afresh on every call with no cache. Any reflective failure gives "", so
        // callers comparing against a season name see no match.
        if (!ModList.get().isLoaded("sereneseasons")) return "";
        try {
            Object state = Class.forName("sereneseasons.api.season.SeasonHelper")
                    .getMethod("getSeasonState", Level.class).invoke(null, level);
            Object season = state.getClass().getMethod("getSeason").invoke(state);
            // A season value that prints as WINTER becomes "winter", the form OldFaith.tick
            // compares with.
            return season.toString().toLowerCase(Locale.ROOT);
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }
}
