/* Stand-in for Ars Nouveau's SpellCostCalcEvent: a spell's mana cost while it is worked out; listeners may change it. */
package com.hollingsworth.arsnouveau.api.event;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;

import net.minecraftforge.eventbus.api.Event;

public class SpellCostCalcEvent extends Event {
    public SpellContext context;
    public int currentCost;

    public SpellCostCalcEvent(SpellContext context, int currentCost) {
        this.context = context;
        this.currentCost = currentCost;
    }
}
