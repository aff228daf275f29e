/* Stand-in for Minecraft's FoodData (1.20.1, SRG names): a player's hunger and saturation. */
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;

    /** getFoodLevel */
    public int m_38702_() { return foodLevel; }

    /** setFoodLevel */
    public void m_38705_(int value) { foodLevel = value; }

    /** setSaturation */
    public void m_38717_(float value) { saturationLevel = value; }

    /** getSaturationLevel */
    public float m_38722_() { return saturationLevel; }
}
