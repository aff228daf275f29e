/* Stand-in for Minecraft's FoodData (1.20.1, SRG names): a player's food level, saturation and exhaustion, saved with the player. */
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

/**
 * Holds food level (starting at 20), saturation (5) and exhaustion capped at 40, and reads them
 * back only when the tag has foodLevel.
 */
public class FoodData {
    private float exhaustion;
    private int foodLevel = 20;
    private float saturation = 5.0F;

    /** getFoodLevel */
    public int m_38702_() { return foodLevel; }

    /** addExhaustion */
    public void m_38703_(float amount) { exhaustion = Math.min(exhaustion + amount, 40.0F); }

    /** setFoodLevel */
    public void m_38705_(int level) { foodLevel = level; }

    /** readAdditionalSaveData */
    public void m_38715_(CompoundTag tag) {
        if (tag.m_128441_("foodLevel")) {
            foodLevel = tag.m_128451_("foodLevel");
            saturation = tag.m_128457_("foodSaturationLevel");
            exhaustion = tag.m_128457_("foodExhaustionLevel");
        }
    }

    /** setSaturation */
    public void m_38717_(float value) { saturation = value; }

    /** addAdditionalSaveData */
    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturation);
        tag.m_128350_("foodExhaustionLevel", exhaustion);
    }

    /** getSaturationLevel */
    public float m_38722_() { return saturation; }

    /** getExhaustionLevel */
    public float m_150380_() { return exhaustion; }

    /** setExhaustion */
    public void m_150378_(float value) { exhaustion = value; }
}
