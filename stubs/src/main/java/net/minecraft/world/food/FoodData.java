/* Stand-in for Minecraft's FoodData (1.20.1, SRG names): a player's hunger and saturation. */
package net.minecraft.world.food;

public class FoodData {
    private float exhaustionLevel;
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;

    /** setExhaustion */
    public void m_150378_(float value) { exhaustionLevel = value; }

    /** getExhaustionLevel */
    public float m_150380_() { return exhaustionLevel; }

    /** getFoodLevel */
    public int m_38702_() { return foodLevel; }

    /** addExhaustion */
    public void m_38703_(float value) { exhaustionLevel = Math.min(exhaustionLevel + value, 40.0f); }

    /** setFoodLevel */
    public void m_38705_(int value) { foodLevel = value; }

    /** setSaturation */
    public void m_38717_(float value) { saturationLevel = value; }

    /** getSaturationLevel */
    public float m_38722_() { return saturationLevel; }
}
