/*
 * Wraps optional static calls into two other mods' API classes, looked up by name, so nothing here
 * needs those mods at compile or load time. Every public method goes through call, which turns any
 * reflective failure into null. Each wrapper then maps null or a result of the wrong type onto a
 * fallback: false, the empty stack or -1.
 */
package xyz.fennerix.galdor.gods;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Optional calls into the Blot and Eard mods, made by reflection
 *  so this mod still loads when either is absent. */
public final class Bridge2 {
    /**
     * getMethod needs the exact parameter types, and invoke with a null target works only for
     * static methods. An exception thrown inside the target arrives wrapped in
     * InvocationTargetException, a ReflectiveOperationException, so it also ends as null, just
     * like an absent mod.
     */
    static Object call(String cls, String method, Class<?>[] types, Object... args) {
        try { return Class.forName(cls).getMethod(method, types).invoke(null, args); }
        catch(ReflectiveOperationException | LinkageError e) { return null; }
    }

    /** Asks Blot to place something of the given kind; false if Blot is missing or returned nothing. */
    public static boolean place(ServerLevel level, BlockPos at, String kind) {
        return Bridge2.call("xyz.fennerix.blot.BlotApi", "place",
            new Class<?>[]{ServerLevel.class, BlockPos.class, String.class},
            level, at, kind) != null;
    }

    /** A Blot fragment of a random rite at a random level 0-2, or the empty stack. */
    public static ItemStack fragment(MinecraftServer server, Random r) {
        // An absent mod or an empty list returns the empty stack before the second call is tried.
        var ids = (List<String>) Bridge2.call("xyz.fennerix.blot.BlotApi", "riteIds", new Class<?>[0]);
        if(ids == null || ids.isEmpty()) return ItemStack.f_41583_;
        // r.nextInt(3) picks level 0, 1 or 2 for a randomly chosen rite id.
        var s = Bridge2.call("xyz.fennerix.blot.BlotApi", "fragment", new Class<?>[]{String.class, int.class},
            ids.get(r.nextInt(ids.size())), r.nextInt(3));
        return s instanceof ItemStack st ? st : ItemStack.f_41583_;
    }

    /** Asks Blot to set a ward of the given kind, radius and duration in days. */
    public static boolean ward(ServerLevel level, BlockPos at, String kind,
                               int radius, int days) {
        return Bridge2.call("xyz.fennerix.blot.BlotApi", "ward",
            new Class<?>[]{ServerLevel.class, BlockPos.class, String.class, int.class, int.class},
            level, at, kind, radius, days) != null;
    }

    /** Asks Eard to consecrate ground in a name; also true whenever Eard is present. */
    public static boolean consecrate(ServerLevel level, double x, double z, int radius, String name) {
        return call("xyz.fennerix.eard.EardApi", "consecrate",
            new Class<?>[]{ServerLevel.class, double.class, double.class, int.class, String.class},
            level, x, z, radius, name) != null || classExists("xyz.fennerix.eard.EardApi");
    }

    /** Moves a seal's health in Eard by delta; returns Eard's result, or -1 without Eard. */
    public static int sealMove(MinecraftServer server, String id, int delta, String why) {
        var r = call("xyz.fennerix.eard.EardApi", "sealMove",
            new Class<?>[]{MinecraftServer.class, String.class, int.class, String.class},
            server, id, delta, why);
        // Any result that is not an Integer, including null from a failed call, becomes -1.
        return r instanceof Integer i ? i : -1;
    }
    /**
     * Reads a seal's health from Eard, with the same fallback of -1 when the call fails or returns
     * something other than an Integer.
     */
    public static int sealHealth(MinecraftServer server, String id) {
        var r = call("xyz.fennerix.eard.EardApi", "sealHealth",
            new Class<?>[]{MinecraftServer.class, String.class}, server, id);
        return r instanceof Integer i ? i : -1;
    }

    /**
     * On success, Class.forName also initialises the class it loads.
     */
    static boolean classExists(String c) {
        try { Class.forName(c); return true; } catch(ClassNotFoundException e) { return false; }
    }
    private Bridge2() {}
}
