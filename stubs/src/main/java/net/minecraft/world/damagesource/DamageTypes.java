/* Stand-in for Minecraft's DamageTypes (1.20.1, SRG names): the keys of vanilla kinds of harm. */
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only five keys, while Minecraft's DamageTypes declares one for every vanilla damage type.
 */
public final class DamageTypes {
    /** IN_FIRE */
    public static final ResourceKey<DamageType> f_268468_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("in_fire"));

    /** FLY_INTO_WALL */
    public static final ResourceKey<DamageType> f_268576_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("fly_into_wall"));

    /** IN_WALL */
    public static final ResourceKey<DamageType> f_268612_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("in_wall"));

    /** OUT_OF_WORLD */
    public static final ResourceKey<DamageType> f_268724_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("out_of_world"));
    /** GENERIC_KILL */
    public static final ResourceKey<DamageType> f_286979_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("generic_kill"));

    private DamageTypes() {}
}
