/* Stand-in for Minecraft's FoodProperties (1.20.1, SRG names): what eating an item gives. */
package net.minecraft.world.food;

public class FoodProperties {
    private final int nutrition;
    private final float saturation;

    FoodProperties(int nutrition, float saturation) {
        this.nutrition = nutrition;
        this.saturation = saturation;
    }

    /** getNutrition */
    public int m_38744_() { return nutrition; }

    /** getSaturationModifier */
    public float m_38745_() { return saturation; }

    public static class Builder {
        private int nutrition;
        private float saturation;

        /** saturationMod */
        public Builder m_38758_(float value) { saturation = value; return this; }

        /** nutrition */
        public Builder m_38760_(int value) { nutrition = value; return this; }

        /** build */
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturation); }
    }
}
