/*
 * Looks up Auren's land checks reflectively, once, when the class loads, and stores the methods in
 * fields that stay null when the land module's classes are absent. Every check goes through these
 * fields. block, entity and ftb return a nullable Boolean: null when the module is missing and
 * false when the call fails. sealed and registered return false without the module and true when
 * the call fails.
 */
package xyz.fennerix.villagers.colony;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Reflective bridge to Auren's land access checks, so this mod runs whether or not the land module is installed.
 */
public final class LandBridge {

    /**
     * Each lookup runs once during class initialisation; a null field means the module, or that
     * signature, was not found.
     */
    private static final Method BLOCK = method(
            "xyz.fennerix.auren.land.LandAccess",
            "decision",
            ServerPlayer.class,
            BlockPos.class,
            String.class);

    private static final Method ENTITY = method(
            "xyz.fennerix.auren.land.LandAccess", "entityDecision", ServerPlayer.class, Entity.class);

    private static final Method FTB = method(
            "xyz.fennerix.auren.land.FtbLand",
            "decision",
            net.minecraft.world.entity.Entity.class,
            net.minecraft.world.InteractionHand.class,
            BlockPos.class,
            Object.class,
            net.minecraft.world.entity.Entity.class);

    private static final Method SEALED = method(
            "xyz.fennerix.auren.land.LandAccess", "sealedAt", net.minecraft.world.level.Level.class, BlockPos.class);

    private static final Method REGISTERED = method(
            "xyz.fennerix.auren.land.LandAccess", "registeredAt", net.minecraft.world.level.Level.class, BlockPos.class);

    private LandBridge() {}

    /** The public method, or null when its class is not present. */
    private static Method method(String owner, String name, Class<?>... args) {
        try {
            return Class.forName(owner).getMethod(name, args);
        } catch (ReflectiveOperationException | LinkageError absent) {
            return null;
        }
    }

    /** Null when the method is absent; false when calling it fails. */
    private static Boolean invoke(Method method, Object... args) {
        if (method == null) return null;
        try {
            // The target is called as a static method; an exception thrown inside the check
            // arrives as an InvocationTargetException, which is a ReflectiveOperationException,
            // and so returns false.
            return (Boolean) method.invoke(null, args);
        } catch (ReflectiveOperationException failure) {
            return false;
        }
    }

    /**
     * The three-way result lets callers tell "no land module" (null) apart from an explicit denial
     * (false).
     */
    public static Boolean block(ServerPlayer player, BlockPos pos, String action) {
        return invoke(BLOCK, player, pos, action);
    }

    public static Boolean entity(ServerPlayer player, Entity target) {
        return invoke(ENTITY, player, target);
    }

    public static Boolean ftb(
            Entity actor, net.minecraft.world.InteractionHand hand, BlockPos pos, Object protection, Entity target) {
        return invoke(FTB, actor, hand, pos, protection, target);
    }

    /** False on the client or without the land module; a failed call counts as sealed. */
    public static boolean sealed(net.minecraft.world.level.Level level, BlockPos pos) {
        // The level is checked for null before the client check, so a missing level also returns
        // false.
        if (SEALED == null || level == null || level.m_5776_()) return false;
        try {
            return (Boolean) SEALED.invoke(null, level, pos);
        } catch (ReflectiveOperationException failure) {
            // Unlike the decision calls, a failing call here answers true.
            return true;
        }
    }

    /** False on the client or without the land module; a failed call counts as registered. */
    public static boolean registered(net.minecraft.world.level.Level level, BlockPos pos) {
        if (REGISTERED == null || level == null || level.m_5776_()) return false;
        try {
            return (Boolean) REGISTERED.invoke(null, level, pos);
        } catch (ReflectiveOperationException failure) {
            return true;
        }
    }
}
