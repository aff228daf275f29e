/* Stand-in for Minecraft's DamageTypeTags (1.20.1, SRG names): vanilla tags of kinds of harm. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Each tag's members are fixed here and merged with any matching class-path tag file, while
 * Minecraft takes them from loaded data packs.
 */
public final class DamageTypeTags {
    /** IS_FREEZING */
    public static final TagKey<DamageType> f_268419_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("is_freezing"))
            .builtin("freeze");
    /** IS_LIGHTNING */
    public static final TagKey<DamageType> f_268725_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("is_lightning"))
            .builtin("lightning_bolt");
    /** WITCH_RESISTANT_TO (magic harm) */
    public static final TagKey<DamageType> f_268731_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("witch_resistant_to"))
            .builtin("magic", "indirect_magic", "sonic_boom", "thorns");
    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("bypasses_invulnerability"))
            .builtin("out_of_world", "generic_kill");

    private DamageTypeTags() {}
}
