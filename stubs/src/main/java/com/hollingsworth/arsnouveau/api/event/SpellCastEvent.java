/* Stand-in for Ars Nouveau's SpellCastEvent: a living caster is about to cast a spell; cancelable. */
package com.hollingsworth.arsnouveau.api.event;

import com.hollingsworth.arsnouveau.api.spell.Spell;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class SpellCastEvent extends LivingEvent {
    public Spell spell;

    public SpellCastEvent(LivingEntity caster, Spell spell) {
        super(caster);
        this.spell = spell;
    }
}
