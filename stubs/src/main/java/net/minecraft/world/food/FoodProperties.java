/* Stand-in for Minecraft's FoodProperties (1.20.1, SRG names): what eating an item gives: nourishment, saturation, effects. */
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffectInstance;

public class FoodProperties {
    /** An effect eating gives, with its chance. */
    public record Effect(Supplier<MobEffectInstance> effect, float chance) {}

    private final boolean canAlwaysEat;
    private final List<Effect> effects;
    private final int nutrition;
    private final float saturationModifier;

    FoodProperties(int nutrition, float saturationModifier, boolean canAlwaysEat, List<Effect> effects) {
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
        this.canAlwaysEat = canAlwaysEat;
        this.effects = effects;
    }

    /** getNutrition */
    public int m_38744_() { return nutrition; }

    /** getSaturationModifier */
    public float m_38745_() { return saturationModifier; }

    public static class Builder {
        private boolean canAlwaysEat;
        private final List<Effect> effects = new ArrayList<>();
        private int nutrition;
        private float saturationModifier;

        /** Forge effect: an effect given with a chance. */
        public Builder effect(Supplier<MobEffectInstance> effect, float chance) {
            effects.add(new Effect(effect, chance));
            return this;
        }

        /** saturationMod */
        public Builder m_38758_(float saturation) { saturationModifier = saturation; return this; }

        /** nutrition */
        public Builder m_38760_(int nutrition) { this.nutrition = nutrition; return this; }

        /** alwaysEat */
        public Builder m_38765_() { canAlwaysEat = true; return this; }

        /** build */
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturationModifier, canAlwaysEat, effects); }
    }
}
