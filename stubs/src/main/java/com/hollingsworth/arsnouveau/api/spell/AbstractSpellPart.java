/* Stand-in for Ars Nouveau's AbstractSpellPart: one glyph of a spell, with its id, tier and schools. */
package com.hollingsworth.arsnouveau.api.spell;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class AbstractSpellPart {
    private final ResourceLocation registryName;
    public List<SpellSchool> spellSchools;
    private final SpellTier tier;

    public AbstractSpellPart(ResourceLocation registryName, SpellTier tier, List<SpellSchool> spellSchools) {
        this.registryName = registryName;
        this.tier = tier;
        this.spellSchools = spellSchools;
    }

    public SpellTier getConfigTier() {
        return this.tier;
    }

    public ResourceLocation getRegistryName() {
        return this.registryName;
    }
}
