/* Stand-in for Ars Nouveau's SpellContext: the cast in progress and who casts it. */
package com.hollingsworth.arsnouveau.api.spell;

import net.minecraft.world.entity.LivingEntity;

public class SpellContext {
    private final LivingEntity caster;

    public SpellContext(LivingEntity caster) {
        this.caster = caster;
    }

    public LivingEntity getUnwrappedCaster() {
        return this.caster;
    }
}
