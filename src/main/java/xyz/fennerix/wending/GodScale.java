/*
 * Keeps an entity's Pehkui scale the same across six size-related scale types. set eases every
 * type toward one target, and get reads the height type's target back as the entity's scale.
 */
package xyz.fennerix.wending;

import net.minecraft.world.entity.Entity;

import virtuoel.pehkui.api.ScaleData;
import virtuoel.pehkui.api.ScaleType;
import virtuoel.pehkui.api.ScaleTypes;

/**
 * Sets and reads an entity's Pehkui scale across the size-related scale types.
 */
final class GodScale
{

    private static final ScaleType[] TYPES = {
        ScaleTypes.WIDTH,
        ScaleTypes.HEIGHT,
        ScaleTypes.BLOCK_REACH,
        ScaleTypes.ENTITY_REACH,
        ScaleTypes.STEP_HEIGHT,
        ScaleTypes.THIRD_PERSON
    };

    /** Eases every scale type toward the given scale over the given ticks, skipping those already there. */
    static void set(Entity e, float scale, int ticks)
    {
        for (ScaleType type : TYPES) {
            ScaleData data = type.getScaleData(e);
            // Skipping types already at the target keeps repeated calls from restarting their
            // easing delay.
            if (data.getTargetScale() != scale) {
                data.setScaleTickDelay(ticks);
                data.setTargetScale(scale);
            }
        }
    }

    static float get(Entity e) {
        // Only the height target is read; set keeps it equal to the others.
        return ScaleTypes.HEIGHT.getScaleData(e).getTargetScale();
    }

    private GodScale() {
    }
}
