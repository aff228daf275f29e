/*
 * Scales entities through Pehkui's API, which is found by reflection so Pehkui stays optional. The
 * first call to available resolves the scale types and methods once, under a lock. Every setter
 * goes through set, which does nothing unless resolution succeeded.
 */
package xyz.fennerix.auren.race;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.auren.AurenMod;

/**
 * Makes a Race's size true, through Pehkui when Pehkui is there: the width and
 * the height the player is drawn at, the speed they mine with, the height they
 * jump to. Resolved once, by reflection against Pehkui's API; if any of it is
 * missing, nobody is scaled and races keep human size.
 *
 * Every scale is set with persistence off, so Pehkui does not keep it on its own.
 */
final class Pehkui {
    private Pehkui() {}

    /**
     * Paired with the synchronized resolve as a double-checked guard. Because resolved is set
     * last, a thread that sees it true also sees the fields.
     */
    private static volatile boolean resolved;
    private static Object modelWidth;
    private static Object modelHeight;
    private static Object miningSpeed;
    private static Object jumpHeight;
    private static Method getScaleData;
    private static Method setScale;
    private static Method setTargetScale;
    private static Method setPersistence;

    static boolean available() {
        if (!resolved) {
            resolve();
        }
        // modelWidth alone stands for success: it stays null when Pehkui is absent, and is cleared
        // when any lookup fails.
        return modelWidth != null;
    }

    /** The size the Race is drawn at; 1f is human size. */
    static void setModelScale(Entity entity, float width, float height) {
        // Resolved first: the types passed on to set are read here, before set would resolve them.
        if (!available()) return;
        set(entity, width, modelWidth);
        set(entity, height, modelHeight);
    }

    /** The mining speed scale. */
    static void setMiningSpeed(Entity entity, float multiplier) {
        if (!available()) return;
        set(entity, multiplier, miningSpeed);
    }

    /**
     * Sets the jump height scale; 1f leaves it unchanged.
     */
    static void setJump(Entity entity, float multiplier) {
        if (!available()) return;
        set(entity, multiplier, jumpHeight);
    }

    /**
     * Varargs let setModelScale set width and height in one call. For each type, persistence is
     * turned off and both the current and the target scale are set. The first failure is logged
     * and stops the remaining types.
     */
    private static void set(Entity entity, float scale, Object... types) {
        if (!available()) {
            return;
        }
        try {
            for (Object type : types) {
                Object data = getScaleData.invoke(type, entity);
                setPersistence.invoke(data, false);
                setScale.invoke(data, scale);
                setTargetScale.invoke(data, scale);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            AurenMod.LOG.warn("Auren: could not set a race's scale through Pehkui", e);
        }
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        // Without Pehkui, resolution still completes with everything null, so later calls return
        // at once.
        if (ModList.get().isLoaded("pehkui")) {
            try {
                Class<?> types = Class.forName("virtuoel.pehkui.api.ScaleTypes");
                Class<?> type = Class.forName("virtuoel.pehkui.api.ScaleType");
                Class<?> data = Class.forName("virtuoel.pehkui.api.ScaleData");
                modelWidth = types.getField("MODEL_WIDTH").get(null);
                modelHeight = types.getField("MODEL_HEIGHT").get(null);
                miningSpeed = types.getField("MINING_SPEED").get(null);
                jumpHeight = types.getField("JUMP_HEIGHT").get(null);
                getScaleData = type.getMethod("getScaleData", Entity.class);
                setScale = data.getMethod("setScale", float.class);
                setTargetScale = data.getMethod("setTargetScale", float.class);
                // Looked up with the boxed Boolean parameter type, so it must match that exactly;
                // the false passed in set is boxed to it.
                setPersistence = data.getMethod("setPersistence", Boolean.class);
                AurenMod.LOG.info("Auren: Pehkui found; races are drawn at their own size");
            } catch (ReflectiveOperationException | RuntimeException e) {
                modelWidth = null;
                AurenMod.LOG.warn("Auren: Pehkui is loaded but its API was not as expected; races keep human size", e);
            }
        }
        resolved = true;
    }
}
