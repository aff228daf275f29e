/* Stand-in for Minecraft's DamageTypeTags (1.20.1, SRG names): vanilla tags of kinds of harm. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("bypasses_invulnerability"))
            .builtin("out_of_world", "generic_kill");

    private DamageTypeTags() {}
}
