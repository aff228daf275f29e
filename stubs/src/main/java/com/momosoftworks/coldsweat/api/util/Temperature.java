/* Stand-in for Cold Sweat's Temperature helper: a trait read from the cold_sweat attribute of that name, and unit conversion (25 C per Minecraft unit). */
package com.momosoftworks.coldsweat.api.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class Temperature {
    /**
     * This stub's Trait holds only WORLD, while Cold Sweat's also names others, such as CORE and
     * BODY.
     */
    public enum Trait {
        WORLD("world_temperature");

        public final String attribute;

        Trait(String attribute) {
            this.attribute = attribute;
        }
    }

    public enum Units { C, F, MC }

    public static double convert(double value, Units from, Units to, boolean absolute) {
        double c = switch (from) {
            case C -> value;
            case F -> (value - (absolute ? 32 : 0)) * 5 / 9;
            case MC -> value * 25;
        };
        return switch (to) {
            case C -> c;
            case F -> c * 9 / 5 + (absolute ? 32 : 0);
            case MC -> c / 25;
        };
    }

    public static double get(LivingEntity entity, Trait trait) {
        var attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("cold_sweat", trait.attribute));
        var instance = attribute == null ? null : entity.m_21051_(attribute);
        return instance == null ? 0 : instance.m_22135_();
    }
}
