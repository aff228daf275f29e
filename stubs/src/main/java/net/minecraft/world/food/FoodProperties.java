/* Stand-in for Minecraft's FoodProperties (1.20.1, SRG names): what eating an item gives, and whether it is meat. */
package net.minecraft.world.food;

public class FoodProperties {
    private final boolean meat;
    private final int nutrition;
    private final float saturation;

    public FoodProperties(int nutrition, float saturation, boolean meat) {
        this.nutrition = nutrition;
        this.saturation = saturation;
        this.meat = meat;
    }

    /** getNutrition */
    public int m_38744_() { return nutrition; }

    /** getSaturationModifier */
    public float m_38745_() { return saturation; }

    /** isMeat */
    public boolean m_38746_() { return meat; }
}
