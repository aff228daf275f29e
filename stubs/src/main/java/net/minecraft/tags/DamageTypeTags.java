/* Stand-in for Minecraft's DamageTypeTags (1.20.1, SRG names): named tags of damage types. */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("damage_type"));

    /** IS_FREEZING */
    public static final TagKey<DamageType> f_268419_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("is_freezing"));
    /** IS_LIGHTNING */
    public static final TagKey<DamageType> f_268725_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("is_lightning"));
    /** WITCH_RESISTANT_TO (magic) */
    public static final TagKey<DamageType> f_268731_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("witch_resistant_to"));

    private DamageTypeTags() {}
}
