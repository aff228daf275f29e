/* Stand-in for Minecraft's FoodProperties (1.20.1, SRG names): what eating an item gives. */
package net.minecraft.world.food;

public class FoodProperties {
    public final boolean canAlwaysEat;
    /** isMeat, as m_38746_ reads it. */
    public final boolean meat;
    public final int nutrition;
    public final float saturationModifier;

    FoodProperties(int nutrition, float saturationModifier, boolean canAlwaysEat, boolean meat) {
        this.meat = meat;
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
        this.canAlwaysEat = canAlwaysEat;
    }

    /** getNutrition */
    public int m_38744_() { return nutrition; }

    /** getSaturationModifier */
    public float m_38745_() { return saturationModifier; }
    /** isMeat */
    public boolean m_38746_() { return meat; }

    public static class Builder {
        private boolean canAlwaysEat;
        private boolean meat;
        private int nutrition;
        private float saturationModifier;

        /** Forge effect: an effect eating gives with a chance (the stand-in gives none). */
        public Builder effect(java.util.function.Supplier<net.minecraft.world.effect.MobEffectInstance> effect, float chance) { return this; }
        /** meat */
        public Builder m_38757_() { meat = true; return this; }

        /** saturationMod */
        public Builder m_38758_(float value) { saturationModifier = value; return this; }

        /** nutrition */
        public Builder m_38760_(int value) { nutrition = value; return this; }

        /** alwaysEat */
        public Builder m_38765_() { canAlwaysEat = true; return this; }

        /** build */
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturationModifier, canAlwaysEat, meat); }
    }
}
